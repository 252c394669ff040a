/*
 * Performs an HTTP GET or form POST against a URL and returns the response body as a string,
 * optionally saving the raw bytes to a file as well. doAction applies timeout and proxy settings
 * as JVM-wide system properties, then hands the request to doGet or doPost. Both read the content
 * type, collect text responses and, when localPath is set, stream every byte to a file chosen by
 * getFile. getFile resolves paths through lookupFile against the servlet context. Failures never
 * throw: each is reported as a message string in place of the body.
 */
package com.cj.facebook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;

public class GetPost
{
    private String NEWLINE = "\n";
    /**
     * When non-null, every response is also written to disk; if it names a directory, getFile
     * derives the file name from the URL, otherwise the path is the target file itself.
     */
    private String localPath;
    /**
     * Used only to resolve a relative localPath; with a relative path and no context, lookupFile
     * throws inside the read block and the request returns the "Could not read/save response"
     * message.
     */
    private ServletContext context;

    public GetPost() 
    {
        NEWLINE = System.getProperty("line.separator");
        this.localPath = null;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    public String getLocalPath()
    {
        return this.localPath;
    }

    public void setContext(ServletContext context)
    {
        this.context = context;
    }

    public ServletContext getContext()
    {
        return this.context;
    }

    /**
     * doWhat must be non-null; it is matched case-insensitively, so "get" selects doGet while any
     * other value, "PUT" included, sends a POST. params and postData are used only for POST.
     */
    public String doAction(String doWhat, String urlLoc, Hashtable params, Hashtable headers, String postData, int timeout, String proxyHost, String proxyPort)
    {
        // A timeout of 0 or less leaves the existing defaults; a positive value becomes both the
        // default connect and read timeout and stays set for later connections elsewhere in the
        // JVM.
        if (timeout > 0)
        {
            Properties properties = System.getProperties();
            properties.put("sun.net.client.defaultConnectTimeout", "" + timeout);
            properties.put("sun.net.client.defaultReadTimeout", "" + timeout);
            System.setProperties(properties);
        }

        // Proxy settings apply only when both parts are given and, like the timeout, remain set
        // after this call returns.
        if (proxyHost != null && proxyPort != null)
        {
            Properties properties = System.getProperties();
            properties.put("proxySet", "true");
            properties.put("proxyHost", proxyHost);
            properties.put("proxyPort", proxyPort);
            System.setProperties(properties);
        }

        String action = doWhat.toUpperCase();
        if ("GET".equals(action))
        {
            return doGet(urlLoc, headers);
        }
        else
        {
            return doPost(urlLoc, params, headers, postData);
        }
    }

    private String doPost(String urlLoc, Hashtable params, Hashtable headers, String postData)
    {
        URLConnection uc = null;
        InputStream in = null;
        OutputStream out = null;
        StringBuffer sb = new StringBuffer("");
        int c;
        String pData = "";

        boolean textData = true;

        // Builds key=value pairs joined by '&' in Hashtable enumeration order, which is
        // unspecified; e.g. {q: "a b"} gives "q=a+b". Keys are not encoded; values use
        // URLEncoder.encode(String) with the platform default encoding.
        if (params != null)
        {
            Enumeration keys = params.keys();
            while (keys.hasMoreElements())
            {
                if (pData.length() > 0) pData += "&";
                String key = (String)keys.nextElement();
                pData += key + "=";
                pData += URLEncoder.encode((String)params.get(key));
            }
        }

        // The raw postData is sent only when params is null or empty.
        if (pData.length() == 0) pData = postData;

        try
        {
            uc = (new URL(urlLoc)).openConnection();
            uc.setDoOutput(true); // POST
            uc.setDoInput(true);
            uc.setUseCaches(false);
            uc.setRequestProperty("content-type","application/x-www-form-urlencoded");

            // Headers are applied after the form content type, so a content-type entry here
            // replaces it.
            if (headers != null)
            {
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    uc.setRequestProperty(key, (String)headers.get(key));
                }
            }

            // The body is written and closed before any response method is called, since
            // URLConnection rejects output once the response has been requested.
            PrintWriter writer = new PrintWriter(uc.getOutputStream());
            writer.print(pData);
            writer.close();

        }
        catch (Exception e)
        {
            return "Could not post data to " + urlLoc;
        }

        try
        {
            String mime = uc.getContentType();
            if (mime == null)
            {
                textData = true;
            }
            else
            {
                // Only types starting with "text" count as text, so application/json or
                // application/xml are treated as binary; a missing type counts as text.
                textData = mime.startsWith("text");
            }

            // Non-text responses are read only when they can be saved, and the returned string is
            // then just the marker "non-text data"; text responses are both returned and saved.
            if (!textData && this.localPath == null) return "non-text data";

            if (!textData)
            {
                sb.append("non-text data");
            }

            try
            {
                in = new BufferedInputStream(uc.getInputStream());
                File f;
				if (this.localPath != null)
				{
					f = getFile(urlLoc, mime, this.localPath);
						
					out = new BufferedOutputStream(new FileOutputStream(f));
				}
				
                // Each byte is appended as one char, without charset decoding, for text, and is
                // written unchanged to the file when saving.
                while ((c = in.read()) >= 0)
                {
                    if (textData)
                    {
                        sb.append((char)c);
                    }
					
					if (this.localPath != null)
					{
						out.write(c);
					}
                }
            }
            catch (Exception e)
            {
                // Both streams are closed on the error path too before the message is returned.
                if (in != null) in.close();
                if (out != null) out.close();
                return "Could not read/save response from " + urlLoc;
            }

            if (in != null)
            {
                in.close();
            }
            
            if (out != null)
            {
				out.flush();
                out.close();
            }
        }
        catch (Exception e)
        {
            return "Could not read response from " + urlLoc;
        }

        return sb.toString();
    }


    /**
     * Follows the same read-and-save path as doPost, but sends no body and sets only the supplied
     * headers.
     */
    private String doGet(String urlLoc, Hashtable headers)
    {
        InputStream in = null;
        OutputStream out = null;
        StringBuffer sb = new StringBuffer("");
        int c;

        boolean textData = true;

        URLConnection uc = null;
        try
        {
            uc = (new URL(urlLoc)).openConnection();
            uc.setDoInput(true);
            uc.setUseCaches(false);

            if (headers != null)
            {
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    uc.setRequestProperty(key, (String)headers.get(key));
                }
            }
        }
        catch (Exception e)
        {
            return "Could not connect to " + urlLoc;
        }

        try
        {
            String mime = uc.getContentType();
            if (mime == null)
            {
                textData = true;
            }
            else
            {
                textData = mime.startsWith("text");
            }

            if (!textData && this.localPath == null) return "non-text data";

            if (!textData)
            {
                sb.append("non-text data");
            }

            try
            {
                in = new BufferedInputStream(uc.getInputStream());
				File f;
				if (this.localPath != null)
				{
					f = getFile(urlLoc, mime, this.localPath);
					
					out = new BufferedOutputStream(new FileOutputStream(f));
				}

                while ((c = in.read()) >= 0)
                {
					if (textData)
					{
	                    sb.append((char)c);
					}
					
					if (this.localPath != null)
					{
						out.write(c);
					}
                }
            }
            catch (Exception e)
            {
                if (in != null) in.close();
                if (out != null) out.close();
                return "Could not read/save response from " + urlLoc;
            }

            if (in != null)
            {
                in.close();
            }
            
            if (out != null)
            {
				out.flush();
                out.close();
            }
        }
        catch (Exception e)
        {
            return "Could not read response from " + urlLoc;
        }

        return sb.toString();
    }

    private File getFile(String urlLoc, String mime, String filePath)
    {
        File f = lookupFile(this.context, filePath);

        if (f.isDirectory())
        {
            String fName = urlLoc;
            int c_prm = 0;
            // Only a '?' after the first character counts as the start of a query; everything from
            // it on is cut off.
            if ((c_prm = fName.indexOf("?")) > 0)
            {
                fName = fName.substring(0, c_prm);
            }

            // A URL ending in "/" is named after its last segment before that "/".
            if (fName.endsWith("/")) fName = fName.substring(0, fName.length() - 1);
            int c_dot = fName.lastIndexOf("/");
            if (c_dot > 0 && c_dot != fName.length() - 1)
            {
                fName = fName.substring(c_dot + 1);
            }

            // An extension is added only when the name has no dot at all, taken from the subtype
            // after '/' in the content type.
            c_dot = fName.indexOf(".");
            if (c_dot < 0 && mime != null)
            {
                int c_slash = mime.indexOf("/");
                if (c_slash > 0 && c_slash != mime.length() - 1)
                {
                    mime = mime.substring(c_slash + 1);
                    fName += "." + mime;
                }
            }


            String filePath2 = filePath;
            String sep = System.getProperty("file.separator");
            
            // Adds a separator only when the directory path does not already end in one, so none
            // is doubled.
            if (!filePath2.endsWith(sep) && !filePath2.endsWith("/"))
            {
                filePath2 += sep;
            }

            filePath2 += fName;
            return lookupFile(this.context, filePath2);
        }
        else
        {
            return f;
        }
    }

    /**
     * Absolute names are used as given; relative ones resolve under the web application root from
     * getRealPath("/"), so ctx must be non-null for them.
     */
    private File lookupFile(ServletContext ctx, String name) 
    {
        File f = new File(name);
        if (f.isAbsolute()) 
        {
            return f;
        }
        else
        {
            return new File(ctx.getRealPath("/"), name);
        }
    }
}
