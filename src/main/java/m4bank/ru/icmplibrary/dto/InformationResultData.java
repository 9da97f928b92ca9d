/*
 * Mutable holder for two strings, sn and pn, with value equality: two instances are equal when
 * both fields match, and a null field matches only null.
 */
package m4bank.ru.icmplibrary.dto;

public class InformationResultData {

    private String sn;

    private String pn;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPn() {
        return pn;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InformationResultData that = (InformationResultData) o;

        // A null sn matches only a null sn; otherwise String.equals decides.
        if (sn != null ? !sn.equals(that.sn) : that.sn != null) return false;
        return pn != null ? pn.equals(that.pn) : that.pn == null;

    }

    @Override
    public int hashCode() {
        // Computes 31*hash(sn)+hash(pn), counting null as 0, so an instance with both fields null
        // hashes to 0; overflow wraps in int arithmetic.
        int result = sn != null ? sn.hashCode() : 0;
        result = 31 * result + (pn != null ? pn.hashCode() : 0);
        return result;
    }
}
