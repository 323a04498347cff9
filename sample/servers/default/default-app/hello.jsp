<%@ page import="java.text.SimpleDateFormat, java.util.Date" %>
<%! private int visits = 0; %>
<html>
<head><title>Hello from a JSP page</title></head>
<body>
<h1>Hello, <%= request.getParameter("name") == null ? "world" : request.getParameter("name") %>!</h1>
<p>Squares:</p>
<ul>
<% for (int i = 1; i <= 5; i++) { %>
  <li><%= i %> x <%= i %> = <%= i * i %></li>
<% } %>
</ul>
<p>This page has been shown <%= ++visits %> time(s) since it was compiled.</p>
<p>Today is <%= new SimpleDateFormat("yyyy-MM-dd").format(new Date()) %>.</p>
</body>
</html>
