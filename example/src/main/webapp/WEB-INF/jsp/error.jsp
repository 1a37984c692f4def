<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>出错了。<a href="${pageContext.request.contextPath}/user/list.do">返回用户列表</a></p></body></html>
