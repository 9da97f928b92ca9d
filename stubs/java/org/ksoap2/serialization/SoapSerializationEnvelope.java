/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the request object as a SOAP 1.1
 * envelope and reads the first element of the reply body back into a SoapObject with the platform's
 * XML pull parser.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;

/**
 * Writes the request XML by hand and reads the reply's first Body element into nested SoapObjects
 * and strings.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * This field is never read in this stub, while ksoap2 uses it to switch to the encoding that
     * .NET services expect.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.properties.size(); i++) {
            String name = request.propertyNames.get(i);
            sb.append('<').append(name).append('>').append(escape(request.getPropertyAsString(i)))
                    .append("</").append(name).append('>');
        }
        return sb.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    public void parseBody(byte[] reply) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(reply), null);
        bodyIn = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                // Here a SOAP Fault is read like any other element, while ksoap2 turns it into a
                // SoapFault in bodyIn.
                if (parser.nextTag() == XmlPullParser.START_TAG)
                    bodyIn = read(parser);
                return;
            }
        }
    }

    private static Object read(XmlPullParser parser) throws Exception {
        boolean hasChildren = false;
        StringBuilder text = new StringBuilder();
        SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                hasChildren = true;
                result.addProperty(parser.getName(), read(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT)
                text.append(parser.getText());
        }
        // Leaf elements come back as plain strings here, where ksoap2 gives SoapPrimitive objects.
        return hasChildren ? result : text.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
