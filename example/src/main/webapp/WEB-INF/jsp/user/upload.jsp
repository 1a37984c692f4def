<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="sweb" uri="http://www.garvitor.com/sweb" %>
<sweb:navigator path="nav.upload" bundle="messages"/>
<form action="upload.do" method="post" enctype="multipart/form-data">
	<input type="file" name="file"/> <input type="submit" value="上传"/>
</form>
<c:if test="${file != null}">
	<p>已保存：<c:out value="${file.fileName}"/>，${file.fileSize} 字节</p>
</c:if>
