/*
 * Sends an HTTP GET to a URL and parses the response body as XML into a dom4j Document. Each
 * invocation of call builds its own parameters, scheme registry, connection manager and client, so
 * calls share no connection state. Failures in sending the request, getting the body or parsing it
 * become ClientException, while a URL that cannot be parsed is logged and yields null. External
 * entities and external DTD loading are switched off on the parser before it reads the body.
 */
package com.renlenix.wallet.client;

import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.client.exceptions.ClientException;
import com.renlenix.wallet.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Wrapper for communicating via http with webservices.
 * 
 */
public class Client{
    // ***************************************
    // Private Static Final Constants
    // ***************************************
    private static final String TAG = Client.class.getSimpleName();
    private static final int MAX_TOTAL_CONNECTIONS= 30;
    private static final int HTTP_PORT = 80;
    private static final int CONNECTION_TIMEOUT = 15000; // 15 seconds
    private static final int SOCKET_TIMEOUT = 15000; // 15 seconds

    /**
     * Call a webservice
     * @param url
     * @throws ClientException
     */
    public static Document call( String url) throws ClientException {
        LogUtil.d(TAG, "Calling " + url);
        HttpResponse response;
        HttpEntity entity;
        InputStream instream;

        // HttpParams
        HttpParams parameters = new BasicHttpParams();
        // This one parameter set holds protocol, pool and socket settings, and it is handed to
        // both the connection manager and the client below.
        HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(parameters, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(parameters, false);
        HttpProtocolParams.setUserAgent(parameters, WalletApplication.getUserAgent());
        
        
        ConnManagerParams.setMaxTotalConnections(parameters, MAX_TOTAL_CONNECTIONS);
        HttpConnectionParams.setConnectionTimeout(parameters, CONNECTION_TIMEOUT);
        // Both the connection setup and each wait for incoming data are capped at 15000 ms;
        // exceeding either raises an IOException, which is rethrown below as ClientException.
        HttpConnectionParams.setSoTimeout(parameters, SOCKET_TIMEOUT);
        
        
        SchemeRegistry schReg = new SchemeRegistry();
        // Only plain http is registered, and port 80 is the default when the URL names no port.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(parameters, schReg);
        DefaultHttpClient httpclient = new DefaultHttpClient(conMgr, parameters); 
        
        HttpGet httpget;
        try{
            httpget = new HttpGet(url);
        }catch( IllegalArgumentException e){
            LogUtil.e(Client.class.getSimpleName(), "Problem making call to url:" + url, e);
            // HttpGet rejects a URL string it cannot parse with IllegalArgumentException, so
            // callers must handle a null result here as well as a ClientException.
            return null;
        }
        
        
        try {
            // Protocol and I/O failures, including timeouts, are wrapped with their cause kept.
            response = httpclient.execute(httpget);
        } catch (ClientProtocolException e) {
            throw new ClientException("Unable to make call: " + url, e);
        } catch (IOException e) {
            throw new ClientException("Unable to make call: " + url, e);
        }
        entity = response.getEntity();
        // Only the presence of a body is checked; the status code is not, so whatever body arrives
        // goes on to the XML parser.
        if (entity == null){
            throw new ClientException("Unable to make call: " + url);
        } else {
            try {
                instream = entity.getContent();
            } catch (IllegalStateException e) {
                throw new ClientException("Unable to make call: " + url, e);
            } catch (IOException e) {
                throw new ClientException("Unable to make call: " + url, e);
            }
        }
        SAXReader reader = new SAXReader();
        // Do not resolve external entities or DTDs from the response
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects a feature, the failure is only logged and parsing continues
            // with the parser's default setting for it.
            LogUtil.e(TAG, "Unable to configure XML parser", e);
        }
        Document doc;
        try {
            // The whole stream is parsed into an in-memory tree; malformed XML raises
            // DocumentException, which becomes ClientException.
            doc = reader.read(instream);
        } catch (DocumentException e) {
            throw new ClientException("Unable to read inputStream: " + url);
        }
        return doc;
    }
}
