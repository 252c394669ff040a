/*
 * Tests GetPost.doAction, which sends a GET or POST and returns the answer as text. A loopback
 * HttpServer is started once for the class. It replies with "hello " plus the request method, or
 * with the bytes of PICTURE as image/png for paths under /bin. It keeps the request body and
 * X-Test header in static fields, which each test reads after its call. The tests cover header
 * sending, form versus raw POST bodies, saving a non-text answer to a file or a folder, and the
 * message given when nothing listens.
 */
package com.cj.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpServer;

public class GetPostTest
{
    /**
     * The value 200 is above 127, so a byte-exact check of the saved file would catch any decoding
     * through text.
     */
    private static final byte[] PICTURE = { 1, 2, (byte) 200 };

    private static HttpServer server;
    private static String base;
    /**
     * Overwritten by each request; the tests make one call at a time, so the value read after
     * doAction belongs to that call.
     */
    private static String lastBody;
    /**
     * getFirst leaves this null when the request had no X-Test header.
     */
    private static String lastHeader;

    /**
     * A new folder is made before each test and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Answers a picture under /bin, else the method's name as text; remembers what it was sent.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read before answering, so a GET with no body leaves the empty string.
            lastBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
            lastHeader = exchange.getRequestHeaders().getFirst("X-Test");
            boolean picture = exchange.getRequestURI().getPath().startsWith("/bin");
            byte[] out = picture ? PICTURE : ("hello " + exchange.getRequestMethod()).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", picture ? "image/png" : "text/plain");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The server was created on port 0, so the system chose a free port, which is read back
        // here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) out.write(c);
        return out.toByteArray();
    }

    private static Hashtable<String, String> table(String key, String value)
    {
        Hashtable<String, String> t = new Hashtable<String, String>();
        t.put(key, value);
        return t;
    }

    @Test
    public void getReturnsTheTextAndSendsTheHeaders()
    {
        GetPost getPost = new GetPost();
        // Lower-case "get" still sends a GET, as the echoed "hello GET" shows.
        assertEquals("hello GET", getPost.doAction("get", base + "/page", null, table("X-Test", "yes"), null, 5000, null, null));
        assertEquals("yes", lastHeader);
        // For an image/png answer the fixed text "non-text data" is returned instead of the bytes.
        assertEquals("non-text data", getPost.doAction("GET", base + "/bin/pic", null, null, null, 5000, null, null));
    }

    @Test
    public void postSendsFormParamsElseTheRawBody()
    {
        GetPost getPost = new GetPost();
        // With parameters present the raw body "unused" is not sent; the space becomes + and &
        // becomes %26, as form encoding requires.
        assertEquals("hello POST", getPost.doAction("POST", base + "/form", table("q", "a b&c"), table("X-Test", "form"), "unused", 5000, null, null));
        assertEquals("q=a+b%26c", lastBody);
        assertEquals("form", lastHeader);

        // An empty parameter table counts as no form, so the raw body is sent unchanged.
        getPost.doAction("POST", base + "/form", new Hashtable(), null, "<raw/>", 5000, null, null);
        assertEquals("<raw/>", lastBody);
    }

    @Test
    public void saveWritesToTheFileOrIntoTheFolderUnderTheUrlsName() throws Exception
    {
        GetPost getPost = new GetPost();
        File file = new File(folder.getRoot(), "saved.bin");
        // A path naming a file receives the answer's bytes as they came.
        getPost.setLocalPath(file.getAbsolutePath());
        assertEquals("non-text data", getPost.doAction("GET", base + "/bin/pic", null, null, null, 5000, null, null));
        assertArrayEquals(PICTURE, Files.readAllBytes(file.toPath()));

        // A relative folder is found under the web application's root, and the name takes the MIME subtype.
        folder.newFolder("images");
        getPost.setContext(new MockServletContext("file:" + folder.getRoot().getAbsolutePath()));
        getPost.setLocalPath("images");
        // The name comes from the last path segment, pic, not from the query's a/b, giving
        // images/pic.png.
        getPost.doAction("POST", base + "/bin/pic?from=a/b", null, null, "", 5000, null, null);
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(folder.getRoot(), "images/pic.png").toPath()));
    }

    @Test
    public void unreachableUrlReturnsAMessage() throws Exception
    {
        // Binds a free loopback port and closes it at once, so a connection there is refused
        // unless another program takes the port in between.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        GetPost getPost = new GetPost();
        // Neither GET nor POST throws here; each returns a message starting "Could not ".
        assertTrue(getPost.doAction("GET", closed, null, null, null, 2000, null, null).startsWith("Could not "));
        assertTrue(getPost.doAction("POST", closed, null, null, "x", 2000, null, null).startsWith("Could not "));
    }
}
