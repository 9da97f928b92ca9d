/*
 * Holds the cardholder verification outcome as two flags, PIN entered and signature, starting from
 * signature without PIN and updated from a CVM result string.
 */
package m4bank.ru.icmplibrary.operation.builder;

public class CvmHolder {
    private boolean pinEntered;
    private boolean sign;
    private boolean error;

    public CvmHolder() {
        // Стандартное значение: подписью и без ввода пин-кода
        this.pinEntered = false;
        this.sign = true;
        this.error = false;
    }

    /**
     * Reads the first two characters as one hex byte. 01, 02, 04, 41, 42 and 44 mean PIN only; 03,
     * 05, 43 and 45 mean PIN plus signature; 1E and 5E mean signature; 1F and 5F mean neither. For
     * example, "1E0302" gives 0x1E = 30, signature only. Any other byte, or a string shorter than
     * two characters, leaves the flags unchanged, and non-hex characters throw
     * NumberFormatException.
     */
    public void initTypeCvm(String aCvm){
        if(aCvm != null && !aCvm.isEmpty() && aCvm.length() > 1){
            String mCvm = aCvm.substring(0, 2);
            int mCvmInt = Integer.parseInt(mCvm, 16);
            if((mCvmInt & 0) == 1){
                error = true;
            }else if(mCvmInt == 1 || mCvmInt == 65 || mCvmInt == 2 || mCvmInt == 66 || mCvmInt == 4 || mCvmInt == 68){     // ввод пин-кода
                pinEntered = true;
                sign = false;
            }else if(mCvmInt == 3 || mCvmInt == 5 || mCvmInt == 67 || mCvmInt == 69){  // пин + подпись
                pinEntered = true;
                sign = true;

            }else if(mCvmInt == 30 || mCvmInt == 94){  // подпись
                pinEntered = false;
                sign = true;

            }else if(mCvmInt == 31 || mCvmInt == 95){  // без подписи и пин-кода
                pinEntered = false;
                sign = false;

            }
        }
    }

    public boolean isPinEntered() {
        return pinEntered;
    }

    public void setPinEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }
}
