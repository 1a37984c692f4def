<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="sweb" uri="http://www.garvitor.com/sweb" %>
<fmt:setBundle basename="messages"/>
<sweb:navigator path="nav.form" bundle="messages"/>
<sweb:validator var="msg"><div style="color: red"><c:out value="${msg}"/></div></sweb:validator>
<form action="save.do" method="post">
<table>
	<c:forEach var="field" items="name,email,email2,age,birthday,phone">
	<tr>
		<td><fmt:message key="label.${field}"/></td>
		<td><input name="${field}" value="<c:out value='${user[field]}'/>"/></td>
	</tr>
	</c:forEach>
</table>
<p>生日格式：yyyy-MM-dd</p>
<input type="submit" value="保存"/>
</form>
