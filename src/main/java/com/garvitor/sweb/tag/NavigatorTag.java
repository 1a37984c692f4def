/*
 * Renders a breadcrumb trail from a dotted path such as "a.b.c", taken from the path attribute or
 * else from the request attribute under NAVIGATOR_KEY. For each prefix ("a", "a.b", "a.b.c") it
 * looks up three bundle keys ending in .text, .url and .param. The text is the label, and the url
 * becomes a link on every crumb except the last. The param entry names request values to add as a
 * query string. useTable chooses between a one-row table and plain text joined by arrows.
 */
package com.garvitor.sweb.tag;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class NavigatorTag extends TagSupport
{
        private static final String DIR_TXT_SUFFIX = ".text";
        private static final String DIR_URL_SUFFIX = ".url";
        private static final String DIR_URL_PARAM_SUFFIX = ".param";

        /**
         * Request attribute a controller can set to supply the path when the tag has no path
         * attribute.
         */
        public static final String NAVIGATOR_KEY="sweb.tag.nav";
        protected String bundle = null;

        /**
         * Set in doStartTag from the context path and put in front of each link href.
         */
        private String webroot;
        private String path=null;
        private String style=null;
        private boolean useTable=true;

        public String getBundle()
        {
                return bundle;
        }

        public void setBundle(String bundle)
        {
                this.bundle = bundle;
        }

        public void setStyle(String style)
        {
                this.style = style;
        }

        public void setPath(String path)
        {
                this.path = path;
        }

        public int doStartTag() throws JspException
        {
                HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

                String path=this.path;
                if (path==null) path=(String) request.getAttribute(NAVIGATOR_KEY);
                // With no path from either source, the tag writes nothing.
                if (path==null) return SKIP_BODY;

                webroot = request.getContextPath();

                StringBuilder sb=new StringBuilder();
                // Splits on literal dots; for example "admin.user.edit" gives three segments and
                // so three crumbs.
                String[] pathSeg=path.split("\\.");

                composeNavigator(sb, pathSeg);

                JspWriter jw = pageContext.getOut();
                try
                {
                        jw.println(sb.toString());
                } catch (IOException e)
                {
                        throw new JspException(e);
                }
                return SKIP_BODY;
        }

        private void composeNavigator(StringBuilder sb, String[] seg) throws JspException
        {
                // dir holds the dotted prefix for the current segment. Its length before each
                // suffix is saved in len, so setLength can cut the suffix off again before the
                // next lookup.
                StringBuilder dir=new StringBuilder();
                if (useTable) {
                        sb.append("<table ");
                        if (style!=null) sb.append("class=\"").append(style).append("\"");
                        sb.append("><tr>");
                }
                int pathLen=seg.length;
                for (int i=0; i<pathLen; i++) {
                        if (i>0) dir.append(".");
                        dir.append(seg[i]);

                        int len=dir.length();
                        dir.append(DIR_TXT_SUFFIX);
                        // For the second segment of "admin.user" this looks up "admin.user.text".
                        String text=LocaleSupport.getLocalizedMessage(pageContext, dir.toString(), bundle);
                        dir.setLength(len); dir.append(DIR_URL_SUFFIX);

                        String url=LocaleSupport.getLocalizedMessage(pageContext, dir.toString(), bundle);
                        // 没有定义url时不加链接
                        url=TagUtil.isUndefined(url) ? null : TagUtil.appendRoot(pageContext, url);
                        dir.setLength(len); dir.append(DIR_URL_PARAM_SUFFIX);


                        String params=LocaleSupport.getLocalizedMessage(pageContext, dir.toString(), bundle);
                        // Restores dir to the bare prefix, so the next pass appends "." and the
                        // following segment.
                        dir.setLength(len);
                        // 如果有url，但没有param，则默认一个直接跳转页面
                        if (url!=null && url.length()>0) url=appendParams(url, params);

                        if (useTable) {
                                sb.append("<td>");
                                // From the second crumb on, the separator gets its own cell ahead
                                // of the crumb's cell.
                                if (i>0) sb.append("&gt</td><td>");
                        } else 
                                if (i>0) sb.append("&nbsp;&nbsp;&gt;&nbsp;&nbsp;");
                        // The last segment is the current page, so it is written as plain text
                        // even when a url is defined for it.
                        if (i<pathLen-1 && url!=null && url.length()>0)  sb.append("<a href=\"").append(webroot).append(url).append("\">");
                        sb.append(text);
                        if (i<pathLen-1 && url!=null && url.length()>0)  sb.append("</a>");
                        if (useTable) sb.append("</td>");
                }
                if (useTable) sb.append("</tr></table>");
        }

        private String appendParams(String url, String params) 
        {
                // A null params value leaves the url as it is.
                if (params==null) return url;
                StringBuilder sb=new StringBuilder(url);
                // If the url already has a query string, new pairs are joined with "&" instead of
                // starting with "?".
                boolean urlHaveParam=(url.indexOf('?')>=0);

                params=params.trim();
                // "*" copies every request parameter. Otherwise params is a comma-separated list
                // of names, such as "id,page".
                if (params.equals("*")) 
                        appendAllParam(sb, urlHaveParam);
                else {
                        String[] para=params.split(",");
                        appendParam(sb, para, urlHaveParam);
                }
                // encodeURL lets the container add the session id when cookies are not in use.
                return ((HttpServletResponse)pageContext.getResponse()).encodeURL(sb.toString());
        }

        private void appendParam(StringBuilder sb, String[] para, boolean urlHaveParam) 
        {
                ServletRequest req=pageContext.getRequest();
                boolean first=true;
                for (int i=0; i<para.length; i++) {
                        String name=para[i];
                        // A request parameter wins over a request attribute of the same name. A
                        // name found in neither is skipped and adds no separator.
                        String value=req.getParameter(name);
                        if (value==null) {
                                Object obj=req.getAttribute(name);
                                if (obj!=null) value=obj.toString();
                        }
                        if (value==null) continue;
                        // Only the first pair written gets "?", and only when the url had none.
                        // For example, url "/list.do" with id=5 and page=2 gives
                        // "/list.do?id=5&page=2".
                        if ( first && !urlHaveParam )
                                sb.append("?");
                        else
                                sb.append("&");
                        first=false;

                        // Names and values are URL-encoded as UTF-8 and then HTML-escaped, because
                        // the result goes inside an href attribute.
                        sb.append(TagUtil.escapeHtml(encode(name))).append("=").append(TagUtil.escapeHtml(encode(value)));
                }
        }

        private void appendAllParam(StringBuilder sb, boolean urlHaveParam) 
        {
                ServletRequest req=pageContext.getRequest();
                Enumeration e = req.getParameterNames();
                boolean first=true;

                while (e.hasMoreElements()) {
                        String name=(String) e.nextElement();
                        String value=req.getParameter(name);
                        // getParameter returns only the first value, so a parameter with several
                        // values adds just that one.
                        if (value==null) continue;
                        if ( first && !urlHaveParam )
                                sb.append("?");
                        else
                                sb.append("&");
                        first=false;

                        sb.append(TagUtil.escapeHtml(encode(name))).append("=").append(TagUtil.escapeHtml(encode(value)));
                }
        }

        private String encode(String s)
        {
                try
                {
                        return URLEncoder.encode(s, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                        // Every Java platform must support UTF-8, so this branch is not expected
                        // to run.
                        throw new IllegalStateException(e);
                }
        }

        @Override
        public void release()
        {
                // Clears every attribute and restores useTable, so a reused handler carries no
                // state over.
                bundle = null;
                webroot = null;
                path=null;
                style=null;
                useTable=true;
                super.release();
        }

        public void setUseTable(boolean useTable)
        {
                this.useTable = useTable;
        }
}
