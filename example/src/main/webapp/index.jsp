<% response.sendRedirect(request.getContextPath() + "/user/list.do"); %>
