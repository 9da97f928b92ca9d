/*
 * Runs a background loop that acts on request flags other code sets in Flags, and runs Select2
 * SOAP queries against a .NET web service over NTLM. Another thread puts a query into
 * Flags.Select; the loop passes it to Select, stores the rows in SelectResult and clears the flag.
 * It checks every 100 ms until _processing turns false, then sets _exited. Select also leaves a
 * status or error text in rslt and the column names in Fields.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.NtlmTransport;
import org.xmlpull.v1.XmlPullParser;

public class Caller extends Thread
{
    public Activity _context;
    public String Android_id;

    private volatile boolean _processing = true;
    private volatile boolean _exited = false;

    public volatile FlagsStruct Flags = new FlagsStruct();
    public volatile int RouteKey = 0;

    public volatile Object[] SelectResult = null;
    public String rslt;
    public List<String> Fields;
    public String Url;
    public String Login;
    public String Password;
    public AlertDialog ad;

    @Override
    public void run() {
        // An exception in one pass goes to AddLog and the loop carries on, so one failing request
        // does not end the thread.
        while (_processing) {
            try {
                if (RouteKey != 0) {
                    // Отправляем данные
                    if (Flags.SendData && SendData(true)) {
                        // The flag is cleared and a route-point refresh requested only when
                        // SendData reports success; otherwise the send stays pending for the next
                        // pass.
                        Flags.SendData = false;
                        Flags.RefreshRoutePoints = true;
                    }

                    // Reload route
                    if (Flags.QueryReloadRoute && !Flags.EditingGoods) {
                        // A reload request is held back while goods are being edited and is taken
                        // on a later pass.
                        Flags.QueryReloadRoute = false;
                    }
                }

                // Send gps points
                if (Flags.SendGpsPoints) {
                    Flags.SendGpsPoints = false;
                }

                //Подтверждаем ящиков
                if (Flags.SendOsmConfirmation) {
                    Flags.SendOsmConfirmation = false;
                }

                // Query Select
                if (Flags.Select != null) {
                    // The result is stored before Flags.Select is cleared, so code waiting for the
                    // flag to become null finds SelectResult already set.
                    SelectResult = Select(Flags.Select);
                    Flags.Select = null;
                }

                Thread.sleep(100);
            } catch (Exception ex) {
                AddLog(ex.toString(), true);
            }
        }
        _exited = true;
    }

    private boolean AddLog(String info, boolean silent)
    {
        return true;
    }

    public final String SOAP_ACTION = "http://www.soap-service.example/Select2";
    public final String OPERATION_NAME = "Select2";
    public final String WSDL_TARGET_NAMESPACE = "http://www.soap-service.example/";
    public final String SOAP_ADDRESS = "http://203.0.113.10/ServiceWeb/dataService.asmx";

    public boolean SendData(boolean useSelect)
    {
        return true;
    }



    /**
     * Sends cmd, or Flags.Select when cmd is null, as the query parameter. Returns one String[]
     * per row, or null on any failure with the reason left in rslt.
     */
    public Object[] Select(String cmd)
    {
        try {
            if (cmd == null) cmd = Flags.Select;
        }catch (Exception ex){
            rslt = ex.toString();
            return null;
        }

        SoapSerializationEnvelope envelope;
        NtlmTransport httpTransport;

        try {
            // Every @@device_id@@ placeholder in the query is replaced with this device's
            // Android_id before sending.
            cmd = cmd.replace("@@device_id@@", Android_id);

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
            // for Select2
            request.addProperty("query", cmd);
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            httpTransport = new NtlmTransport();

            // NTLM credentials are set for Url, with empty domain and workstation.
            httpTransport.setCredentials(Url,
                    Login, Password, "", "");
        }catch (Exception ex){
            rslt=ex.toString();
            return null;
        }
        try {
            httpTransport.debug = true;
            httpTransport.call(SOAP_ACTION, envelope);
            if (envelope.bodyIn==null) {
                rslt="bodyIn == null";
                return null;
            }

            SoapObject response = (SoapObject) envelope.bodyIn;

            // The response carries a status text in property 0, the row XML in property 1 and the
            // '%'-separated column names in property 2. For example, id%name gives two columns,
            // read from attributes col0 and col1.
            if (response.getPropertyCount()>0) {
                String x = response.getPropertyAsString(1);
                String[] fields = response.getPropertyAsString(2).split("%");
                Fields = Arrays.asList(fields);

                List<String[]> resList = new ArrayList<>();

                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(new StringReader(x));

                xpp.nextTag();
                while (xpp.next()!=XmlPullParser.END_DOCUMENT) {
                    if(xpp.getEventType() != XmlPullParser.START_TAG) { continue; }
                    if(xpp.getName().equals("Table")) {
                        String[] y = new String[fields.length];
                        for (int i1 = 0; i1 < fields.length; i1++) {
                            // A missing attribute leaves null in that slot, so every row has one
                            // slot per column name.
                            y[i1] = xpp.getAttributeValue("", "col" + i1);
                        }
                        resList.add(y);
                    }
                }
                rslt=response.getPropertyAsString(0);
                return resList.toArray();
            }else{
                rslt="empty";
                return null;
            }
        }catch(Exception ex) {
            try {
                ex.printStackTrace();
                rslt=ex.toString();
            }catch (Exception ex1){
                rslt=ex1.toString();
            }
            return null;
        }
    }
}
