/*
 * Fetches share, click, like and comment counts for one URL and exposes them as page-scope Integer
 * variables. doAfterBody captures the tag body first. doEndTag then picks the target (the trimmed
 * body if non-empty, otherwise the url attribute) and builds a links.getStats request. It fetches
 * that request through getUrl, which may apply setProxy, and pulls each count out with getTag and
 * getInteger. The four values are stored under the names held in the id fields, and dropData
 * clears all fields after a completed end tag and on release.
 */
package com.cj.facebook;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FacebookStatTag extends BodyTagSupport
{
    /**
     * Page attribute names for the four counts; a null value is replaced in doEndTag by the
     * defaults idClick, idShare, idLike and idComment, the same names intVariables declares.
     */
    private String idClick = null;
    private String idShare = null;
    private String idLike = null;
    private String idComment = null;
    private String url = null;
    /**
     * Host and port reach setProxy only as a pair; if either is null, no proxy properties are set.
     */
    private String proxyHost = null;
    private String proxyPort = null;

	/**
	 * Trimmed body text captured by doAfterBody; when non-empty it takes priority over the url
	 * attribute.
	 */
	private String sBody = null;

    public void setProxyHost(String proxyHost) 
    {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost()
    {
        return this.proxyHost;
    }

    public void setProxyPort(String proxyPort) 
    {
        this.proxyPort = proxyPort;
    }

    public String getProxyPort()
    {
        return this.proxyPort;
    }

    public void setIdShare(String idShare) 
    {
        this.idShare = idShare;
    }

    public String getIdShare()
    {
        return this.idShare;
    }

    public void setIdClick(String idClick) 
    {
        this.idClick = idClick;
    }

    public String getIdClick()
    {
        return this.idClick;
    }

    public void setIdLike(String idLike) 
    {
        this.idLike = idLike;
    }

    public String getIdLike()
    {
        return this.idLike;
    }

    public void setIdComment(String idComment) 
    {
        this.idComment = idComment;
    }

    public String getIdComment()
    {
        return this.idComment;
    }

    public void setUrl(String url) 
    {
        this.url = url;
    }

    public String getUrl()
    {
        return this.url;
    }

	/**
	 * Reads the evaluated body, then clears the buffer, and stores the text trimmed, or "" when
	 * there is none; returning SKIP_BODY means the body is evaluated only once.
	 */
	public int doAfterBody()
	{
		BodyContent b = getBodyContent();
		if (b != null)
		{
			sBody = b.getString();
			b.clearBody();
		}
		
		if (sBody == null)
		{
			sBody = "";
		}
		else
		{
			sBody = sBody.trim();
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException 
	{
    	String aUrl = sBody == null ? url : (sBody.length() == 0 ? url : sBody);

        if (aUrl == null)
        {
            throw new JspException("FacebookStat: could not get a short url");
        }
        
        if (aUrl.length() == 0)
        {
            throw new JspException("FacebookStat: could not get a short url");
        }

        String requestStr = "http://api.facebook.com/restserver.php?method=links.getStats&urls=";
        
        try 
        {
            // The target is URL-encoded as a query value, so characters such as '&' or '?' inside
            // it stay part of the urls parameter.
            requestStr += URLEncoder.encode(aUrl, "UTF-8");
            String result = getUrl(requestStr, this.proxyHost, this.proxyPort);

            String tResult = "";
            int cntShare = 0;
            int cntComment = 0;
            int cntClick = 0;
            int cntLike = 0;
                
            // getUrl returns "" rather than null on any failure, so a failed or non-text fetch
            // leaves every getTag lookup empty and all four counts at 0 instead of raising an
            // error.
            if (result != null)
            {
                tResult = result.trim();
                cntShare = getInteger(getTag(tResult, "share_count"));
                cntClick = getInteger(getTag(tResult, "click_count"));
                cntLike = getInteger(getTag(tResult, "like_count"));
                cntComment = getInteger(getTag(tResult, "comment_count"));
            }
    
            if (this.idShare == null)
            {
                this.idShare = "idShare";
            }
            
            if (this.idClick == null)
            {
                this.idClick = "idClick";
            }
            
            if (this.idLike == null)
            {
                this.idLike = "idLike";
            }
            
            if (this.idComment == null)
            {
                this.idComment = "idComment";
            }
    
            // Page scope matches the AT_END variables declared by intVariables, so page code after
            // the tag can read the counts by these names.
            pageContext.setAttribute(this.idShare, new Integer(cntShare));
            pageContext.setAttribute(this.idClick, new Integer(cntClick));
            pageContext.setAttribute(this.idLike, new Integer(cntLike));
            pageContext.setAttribute(this.idComment, new Integer(cntComment));
        }
        catch (Exception e) 
        {
            // Any exception in the block, such as an unsupported encoding, is wrapped in a
            // JspException carrying its text.
            throw new JspException("FacebookStat: could not perform " + e);
        }
    
        // Clears every attribute and the body so a tag instance reused by the container starts its
        // next use with nulls and defaults again.
        this.dropData();    

		return (EVAL_PAGE);
	}

	public void release() 
	{
		this.dropData();
	}

	private void dropData()
	{
		this.idClick = null;
		this.idShare = null;
		this.idLike = null;
		this.idComment = null;
		this.url = null;
		this.sBody = null;
        this.proxyHost = null;
        this.proxyPort = null;
	}

	/**
	 * Returns 0 for anything Integer.parseInt rejects, such as "" or "12a"; "42" gives 42.
	 */
	private int getInteger(String str)
	{
		int i = 0;
		
		try
		{
			i = Integer.parseInt(str);
		}
		catch (Exception e)
		{
			i = 0;
		}
		
		return i;
	}
	/**
	 * Returns the trimmed text between the first <tagName> and the following </tagName>, or "" if
	 * either is missing or the content is empty. Example: for "<like_count> 7 </like_count>" and
	 * like_count (10 chars), the cut starts at 0+10+2=12, leaving " 7 </like_count>"; endPos is 3,
	 * so the result is "7".
	 */
	private String getTag(String text, String tagName)
	{
		String r = "";
		
		String endTag = "</" + tagName + ">";
		int startPos = text.indexOf("<" + tagName + ">");
		if (startPos < 0) return "";

		r = text.substring(startPos + tagName.length() + 2);
		int endPos = r.indexOf(endTag);
		if (endPos <= 0) return "";

		r = r.substring(0, endPos);
		r = r.trim();
		
		return r;
	}
	/**
	 * Opens a connection after applying any proxy, accepts the response only when the content type
	 * is absent or contains "text" or "xml", and reads it byte by byte, each byte becoming one
	 * char without charset decoding. Every failure, a non-text type included, yields "" instead of
	 * an exception.
	 */
	private String getUrl(String url, String proxyHost, String proxyPort)
	{
		String responsePageContent= "";
		
		BufferedInputStream in = null;
		StringBuffer sb = new StringBuffer("");
		int c;
		
		boolean textData = false;
		
		URLConnection uc = null;
		try
		{
			// init proxy
			setProxy(proxyHost, proxyPort);

			uc = (new URL(url)).openConnection();
		    uc.setDoInput(true);
		    uc.setUseCaches(false);
		     
		}
		catch (Exception e)
		{
            return "";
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
				textData = mime.indexOf("text") >= 0 || mime.indexOf("xml") >= 0;
			}
			
			if (!textData) return "";
		    
		    try
		    {
			    in = new BufferedInputStream(uc.getInputStream());
			    while ((c = in.read()) >= 0) 
		        {
		            sb.append((char)c);
		        }
		    }
		    catch (Exception e)
		    {
		    	// The stream is closed before returning so an error in mid-read does not leave it
		    	// open.
		    	if (in != null) in.close();
	            return "";
		    }
	
		    if (in != null)
		    {
		    	in.close();
		    }
		
		    responsePageContent = sb.toString();
		}
		catch (Exception e)
		{
            return "";
		}
		
	    return responsePageContent;
	}

    /**
     * Proxy settings are JVM-wide system properties, so once set they also apply to other
     * connections in the same process; nothing changes unless both host and port are given.
     */
    private void setProxy(String proxyHost, String proxyPort)
    {
        if (proxyHost == null || proxyPort == null) return;

        Properties properties = System.getProperties();
        properties.put("proxySet", "true");
        properties.put("proxyHost", proxyHost);
        properties.put("proxyPort", proxyPort);
        System.setProperties(properties);
    }

}
