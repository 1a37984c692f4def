<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="sweb" uri="http://www.garvitor.com/sweb" %>
<sweb:navigator path="nav" bundle="messages"/>
<form action="list.do" method="get">
	姓名 <input name="name" value="<c:out value='${param.name}'/>"/> <input type="submit" value="查询"/>
</form>
<table border="1">
	<tr><th>ID</th><th>姓名</th><th>信箱</th><th>年龄</th><th>生日</th><th>电话</th></tr>
	<c:forEach var="u" items="${userList}">
	<tr class="<sweb:match value="${u.id}" var="${param.added}" matchMsg="added"/>">
		<td>${u.id}</td><td><c:out value="${u.name}"/></td><td><c:out value="${u.email}"/></td>
		<td>${u.age}</td><td>${u.birthday}</td><td><c:out value="${u.phone}"/></td>
	</tr>
	</c:forEach>
</table>
<sweb:page action="/user/list.do" bundle="messages" noResult="page.none"/>
<p>查询参数：<sweb:dump obj="${param}" useTable="false"/></p>
