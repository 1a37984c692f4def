<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<html>
<head><title>sweb example</title><style>tr.added { background: #ffd; }</style></head>
<body>
<p>
	<a href="${pageContext.request.contextPath}/user/list.do">用户列表</a> |
	<a href="${pageContext.request.contextPath}/user/form.do">新增用户</a> |
	<a href="${pageContext.request.contextPath}/user/upload.do">上传文件</a>
</p>
<tiles:insertAttribute name="body"/>
</body>
</html>
