<%@ page import="com.cj.facebook.GetPost" %>
<%
    GetPost getPost = new GetPost();
    getPost.setContext(application);
    if (request.getParameter("path") != null)
    {
        getPost.setLocalPath(request.getParameter("path"));
    }
    String method = request.getParameter("method") == null ? "GET" : request.getParameter("method");
    String result = getPost.doAction(method, request.getParameter("target"), null, null, request.getParameter("body"), 10000, null, null);
%>
<html>
<body>
<h1>GetPost: <%= method %></h1>
<pre><%= result.replace("&", "&amp;").replace("<", "&lt;") %></pre>
</body>
</html>
