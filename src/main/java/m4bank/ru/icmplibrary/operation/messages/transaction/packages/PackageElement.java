/*
 * Builds a constructed element whose value is its children's encodings joined in list order. For
 * example, a child with tag DF01 and value 05 encodes as DF010105, so tag E1 gives E104DF010105;
 * an empty list gives E100.
 */
package m4bank.ru.icmplibrary.operation.messages.transaction.packages;

import java.util.List;

/**
 * Составной элемент BER-TLV: тег и вложенные элементы.
 */
public class PackageElement extends PrimitiveElement {

    public PackageElement(List<PrimitiveElement> elements, String tag) {
        super(tag, join(elements));
    }

    private static String join(List<PrimitiveElement> elements) {
        StringBuilder sb = new StringBuilder();
        for (PrimitiveElement element : elements)
            sb.append(element.getData());
        return sb.toString();
    }
}
