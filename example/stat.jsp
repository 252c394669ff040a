<%@ taglib uri="http://cj.com/facebook" prefix="fb" %>
<html>
<body>
<h1>FacebookStat</h1>

<fb:FacebookStat proxyHost="${param.proxyHost}" proxyPort="${param.proxyPort}">${param.url}</fb:FacebookStat>
<p>URL in the body: shares <%= idShare %>, clicks <%= idClick %>, likes <%= idLike %>, comments <%= idComment %></p>

<fb:FacebookStat url="${param.url}" idShare="shares" idClick="clicks" idLike="likes" idComment="comments"
    proxyHost="${param.proxyHost}" proxyPort="${param.proxyPort}"/>
<p>URL in the url attribute: shares <%= shares %>, clicks <%= clicks %>, likes <%= likes %>, comments <%= comments %></p>
</body>
</html>
