/*
 * Shared helpers for the tags: they add a configured root to URLs, detect a missing bundle
 * message, and escape text for HTML.
 */
package com.garvitor.sweb.tag;

import javax.servlet.jsp.PageContext;

public class TagUtil
{
	public static String appendRoot(PageContext pageContext, String url) {
		// Both roots are read from servlet context attributes; when both are absent, the url
		// passes through unchanged.
		String actionRoot=(String) pageContext.getServletContext().getAttribute("sweb.actionRoot");
		String viewRoot=(String) pageContext.getServletContext().getAttribute("sweb.viewRoot");
		
		// ".jsp" urls take the view root and all others take the action root. For example, with
		// actionRoot "/app", the url "/list.do" becomes "/app/list.do".
		if (url.endsWith(".jsp") && viewRoot!=null)
			return viewRoot+url;
		if (actionRoot!=null)
			return actionRoot+url;
		return url;
	}

	public static boolean isUndefined(String msg) {
		// key未定义时返回 ???key???
		if (msg==null || msg.length()==0 || (msg.startsWith("???") && msg.endsWith("???"))) 
			return true;
		return false;
	}

	// escape characters that could break out of an HTML attribute or element
	public static String escapeHtml(String s) {
		// Null stays null, so callers can pass optional values straight through.
		if (s==null) return null;
		StringBuilder sb=new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c=s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
