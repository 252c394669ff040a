/*
 * Tests a JSP tag that looks up share, click, like and comment counts for a page URL and stores
 * them as page attributes. A loopback HttpServer is started once for the class. It answers every
 * request with fixed counts in links.getStats XML and records the decoded urls value in the static
 * askedFor. It switches to an error status or a non-text content type when the URL holds certain
 * words. Each test passes a fresh tag to run, which points the tag at that server and calls its
 * lifecycle methods, then reads the attributes back with assertCounts.
 */
package com.cj.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockPageContext;

import com.sun.net.httpserver.HttpServer;

public class FacebookStatTagTest
{
    /**
     * Shared by every test; its port is free only after startProxy has run, and run reads it from
     * here.
     */
    private static HttpServer proxy;
    /**
     * Overwritten by each request the server answers, so an assertion on it holds only for the run
     * just before it.
     */
    private static String askedFor;

    @BeforeClass
    public static void startProxy() throws Exception
    {
        // Stands as the tag's proxy: answers links.getStats, with a server error for a URL holding
        // "fail" and a picture for one holding "binary".
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            askedFor = URLDecoder.decode(query.substring(query.indexOf("urls=") + 5), "UTF-8");
            // The counts are fixed as share 12, like 4, comment 5 and click 3; in the test order
            // share, click, like, comment they read 12, 3, 4, 5.
            byte[] out = ("<links_getStats_response><link_stat><url>" + askedFor + "</url><share_count>12</share_count>"
                + "<like_count>4</like_count><comment_count>5</comment_count><click_count>3</click_count>"
                + "</link_stat></links_getStats_response>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", askedFor.contains("binary") ? "image/png" : "text/xml");
            // The same XML body is sent with the 500, so the "fail" case checks that the tag
            // reacts to the status alone.
            exchange.sendResponseHeaders(askedFor.contains("fail") ? 500 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        proxy.start();
    }

    @AfterClass
    public static void stopProxy()
    {
        // A delay of zero closes open exchanges at once instead of waiting for them.
        proxy.stop(0);
    }

    /** Drives the tag as a JSP container does; a null body stands for an empty tag. */
    private static PageContext run(FacebookStatTag tag, String body, String url) throws JspException
    {
        MockPageContext page = new MockPageContext();
        tag.setPageContext(page);
        tag.setUrl(url);
        tag.setProxyHost("localhost");
        tag.setProxyPort("" + proxy.getAddress().getPort());
        tag.doStartTag();
        if (body != null)
        {
            // The body is set before doInitBody and doAfterBody; the return values of doStartTag
            // and doAfterBody are ignored, so the body is handled exactly once.
            tag.setBodyContent(new MockBodyContent(body, new StringWriter()));
            tag.doInitBody();
            tag.doAfterBody();
        }
        tag.doEndTag();
        // The mock page is returned so the attributes the tag set can be read afterwards.
        return page;
    }

    private static void assertCounts(PageContext page, String[] names, int... counts)
    {
        for (int i = 0; i < names.length; i++)
        {
            // The expected count is boxed to an Integer, so the attribute must be an Integer of
            // that value; a Long or String would fail.
            assertEquals(names[i], counts[i], page.getAttribute(names[i]));
        }
    }

    /**
     * Order is share, click, like, comment; assertCounts pairs counts by this order, and the
     * custom-name test uses these as TagData keys.
     */
    private static final String[] DEFAULT_NAMES = { "idShare", "idClick", "idLike", "idComment" };

    @Test
    public void setsTheFourCountsOfTheBodysUrl() throws Exception
    {
        PageContext page = run(new FacebookStatTag(), "http://example.com/page", null);
        assertEquals("http://example.com/page", askedFor);
        assertCounts(page, DEFAULT_NAMES, 12, 3, 4, 5);
    }

    @Test
    public void trimmedBodyWinsOverUrlAndBlankBodyFallsBackToIt() throws Exception
    {
        // Spaces around the body are trimmed before the request, and the body is used over the url
        // attribute.
        run(new FacebookStatTag(), "  http://body.example/  ", "http://attribute.example/");
        assertEquals("http://body.example/", askedFor);
        // A body of spaces alone counts as no body, so the url attribute is looked up.
        run(new FacebookStatTag(), "   ", "http://attribute.example/");
        assertEquals("http://attribute.example/", askedFor);
    }

    @Test
    public void customNamesAreSetAndDeclaredAtEnd() throws Exception
    {
        String[] names = { "s", "c", "l", "m" };
        FacebookStatTag tag = new FacebookStatTag();
        tag.setIdShare("s");
        tag.setIdClick("c");
        tag.setIdLike("l");
        tag.setIdComment("m");
        assertCounts(run(tag, null, "http://example.com/"), names, 12, 3, 4, 5);

        Hashtable<String, Object> attributes = new Hashtable<String, Object>();
        // Keys are the tag's attribute names and values the chosen variable names, as a container
        // passes them.
        for (int i = 0; i < names.length; i++) attributes.put(DEFAULT_NAMES[i], names[i]);
        VariableInfo[] declared = new intVariables().getVariableInfo(new TagData(attributes));
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], declared[i].getVarName());
            assertEquals("java.lang.Integer", declared[i].getClassName());
            assertEquals(VariableInfo.AT_END, declared[i].getScope());
        }
        // With no attributes given, the first declared variable keeps the default name idShare.
        assertEquals("idShare", new intVariables().getVariableInfo(new TagData(new Hashtable<String, Object>()))[0].getVarName());
    }

    @Test
    public void noUrlRaisesJspException()
    {
        try
        {
            // A blank body with a null url leaves no URL at all, and the exact exception text is
            // checked.
            run(new FacebookStatTag(), " ", null);
            fail("no exception");
        }
        catch (JspException e)
        {
            assertEquals("FacebookStat: could not get a short url", e.getMessage());
        }
    }

    @Test
    public void failedOrNonTextAnswerGivesZeros() throws Exception
    {
        // Both an error status and an image/png answer give zero for all four counts, though the
        // XML sent is the same.
        assertCounts(run(new FacebookStatTag(), "http://fail.example/", null), DEFAULT_NAMES, 0, 0, 0, 0);
        assertCounts(run(new FacebookStatTag(), "http://binary.example/", null), DEFAULT_NAMES, 0, 0, 0, 0);
    }
}
