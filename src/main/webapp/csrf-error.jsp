<%@ page session="false" contentType="text/html; charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils" %>
<html>
<head><title>Request refused</title></head>
<body>
<h1>Request refused</h1>
<p>The request for <%= StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("requestedUri"))) %>
was refused as a possible CSRF attack.</p>
<p><a href="<%= StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("baseUri"))) %>/">Start page</a></p>
</body>
</html>
