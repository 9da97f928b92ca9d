/*
 * Extracts from receipt text the value that follows the given attribute and a colon, up to the
 * next carriage return.
 */
package m4bank.ru.icmplibrary.operation.builder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiptParser {

    public String parse(String text, String attribute) {
        String resultData = null;

        if(text == null || text.isEmpty()) {
            return resultData;
        }

        // The attribute goes into the regex unescaped. Leading whitespace is group 1 and the
        // lazily matched value is group 2, so "RRN: 123\r" gives "123".
        String temp = "(?<=" + attribute + ":)(\\s*)(.*?)(?=\\r)";
        Pattern findPattern = Pattern.compile(temp);

        Matcher matcherAttr = findPattern.matcher(text);

        // When there are several matches, the last one wins.
        while (matcherAttr.find()) {
            resultData = matcherAttr.group(2);
        }
        return resultData;
    }
}
