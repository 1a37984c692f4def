/*
 * Renders paging controls for a PageInfo stored in the request under PAGE; without one it writes
 * nothing. The output depends on the total row count. No rows gives a localized no-result message,
 * and rows that fit on one page give a current/total pair. Otherwise it writes a full bar with
 * first, previous, next and last controls plus a goto box. Each control is its own POST form
 * carrying the target pageNum and hidden copies of the query condition parameters, so search
 * criteria survive paging. Labels, image paths and alert text are read from the bundle again into
 * instance fields on each render.
 */
package com.garvitor.sweb.tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class PageTag extends TagSupport {
    /**
     * Request attribute name under which a controller must store the PageInfo.
     */
    public final static String PAGE = PageTag.class.getName();

    /**
     * Form names. Each control's link submits the form with the same name through document.forms.
     */
    protected static final String FIRST_FORM = "page.first";
    protected static final String PREV_FORM = "page.prev";
    protected static final String NEXT_FORM = "page.next";
    protected static final String LAST_FORM = "page.last";
    protected static final String GOTO_FORM = "page.goto";

    protected static final String KEY_PAGE_FIRST = "page.first.text";
    protected static final String KEY_PAGE_PREV = "page.prev.text";
    protected static final String KEY_PAGE_NEXT = "page.next.text";
    protected static final String KEY_PAGE_LAST = "page.last.text";
    protected static final String KEY_PAGE_SIZE = "page.size.text";
    protected static final String KEY_PAGE_CUR = "page.cur.text";
    protected static final String KEY_PAGE_TOTAL = "page.total.text";
    protected static final String KEY_PAGE_GOTO = "page.goto.text";
    protected static final String KEY_PAGE_ALERT = "page.wrong.alert";

    /**
     * When one of these keys resolves to a real value, the control shows an image instead of its
     * text label.
     */
    protected static final String KEY_PAGE_FIRST_IMG = "page.first.img";
    protected static final String KEY_PAGE_PREV_IMG = "page.prev.img";
    protected static final String KEY_PAGE_NEXT_IMG = "page.next.img";
    protected static final String KEY_PAGE_LAST_IMG = "page.last.img";
    protected static final String KEY_PAGE_GOTO_IMG = "page.goto.img";

    /**
     * Maps query condition names to request values. getQueryCondition refills it on every render,
     * and every form writes it out as hidden fields.
     */
    private Map<String, String> propMap = new HashMap<String, String>();

    protected String txtFirst;
    protected String txtPrev;
    protected String txtNext;
    protected String txtLast;
    protected String txtCurPage;
    protected String txtTotalPage;
    protected String txtGoto;
    protected String txtPageSize;
    protected String txtNoResult;
    protected String imgFirst;
    protected String imgPrev;
    protected String imgNext;
    protected String imgLast;
    protected String imgGoto;
    protected String txtAlert;
    protected String noResultKey;
    protected String noResultBundle;

    protected String bundle = null;
    private String action = null;

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    /**
     * Drops any query string, because the paging forms send their own fields by POST. A leading
     * "/" sends the action through TagUtil.appendRoot to add the configured root.
     */
    public void setAction(String action) {
        int pos = action.indexOf('?');
        if (pos >= 0) {
            action = action.substring(0, pos);
        }

        if (action.startsWith("/")) {
            this.action = TagUtil.appendRoot(pageContext, action);
        } else {
            this.action = action;
        }
    }

    /**
     * Accepts "key" or "bundle:key". For example, "msgs:search.none" sets bundle msgs and key
     * search.none, while ":search.none" leaves the bundle null so the tag's bundle is used.
     */
    public void setNoResult(String s) {
        if (s == null) {
            return;
        }

        int pos = s.indexOf(":");
        if (pos >= 0) {
            noResultBundle = s.substring(0, pos);
            if (noResultBundle.length() == 0) {
                noResultBundle = null;
            }

            noResultKey = s.substring(pos + 1);
        } else {
            noResultKey = s;
        }
    }

    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        Object obj = request.getAttribute(PAGE);
        // This test also covers a missing attribute, in which case nothing is written.
        if (!(obj instanceof PageInfo)) {
            return SKIP_BODY;
        }

        PageInfo pf = (PageInfo) obj;
        // Must run before any form is composed, so printQueryCondition sees this request's values.
        getQueryCondition(pf);
        int pageNum = pf.getPageNum();
        int pageSize = pf.getPageSize();
        int totalRow = pf.getTotalRow();
        // Ceiling division: 45 rows with pageSize 10 gives (45+9)/10 = 5 pages.
        int totalPage = (totalRow + pageSize - 1) / pageSize;

        StringBuilder sb = new StringBuilder();

        if (totalRow <= 0) {
            composeNoResult(sb);
        } else if (totalRow <= pageSize) {
            composeOnePage(sb);
        } else {
            String path;
            String webroot = request.getContextPath();

            // An action starting with "/" also gets the context path, giving the URL that every
            // form posts to.
            if (action.startsWith("/")) {
                path = webroot + action;
            } else {
                path = action;
            }

            prepareImg(webroot);

            prepareTxt(pageNum, totalPage, pageSize);
            composeOutput(sb, path, pageNum, totalPage);
        }

        JspWriter jw = pageContext.getOut();
        try {
            jw.println(sb.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    protected void composeNoResult(StringBuilder sb) throws JspException {
        // Without a noResult attribute, an empty result writes nothing.
        if (noResultKey == null) {
            return;
        }

        sb.append("<table border=0><tr>");
        String bundleName = null;
        // The bundle from the noResult attribute takes precedence over the tag's bundle; with
        // neither, null is passed to the lookup.
        if (noResultBundle != null) {
            bundleName = noResultBundle;
        } else if (bundle != null) {
            bundleName = bundle;
        }
        txtNoResult = LocaleSupport.getLocalizedMessage(pageContext, noResultKey, bundleName);
        if (txtNoResult != null) {
            sb.append("<td>").append(txtNoResult).append("</td>");
        }
        sb.append("</tr></table>");
    }

    // sub method to make parameter array for JSTL formatter
    protected Object[] pageNumToParamArray(int pageNum) {
        // Wraps one int, autoboxed, as the single format argument {0} of a message pattern.
        Object[] paramArray = new Object[1];
        paramArray[0] = pageNum;
        return paramArray;
    }

    protected void composeOnePage(StringBuilder sb) throws JspException {
        sb.append("<table border=0><tr>");
        // With every row on one page, both the current page and the total are 1.
        txtCurPage = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_CUR, pageNumToParamArray(1), bundle);
        txtTotalPage = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_TOTAL, pageNumToParamArray(1), bundle);
        sb.append("<td>").append(txtCurPage).append("</td><td>").append(txtTotalPage).append("</td>");
        sb.append("</tr></table>");
    }

    protected void composeOutput(StringBuilder sb, String path, int pageNum, int totalPage) {
        sb.append("<table border=0><tr>\n");

        // Each control is active only when it leads elsewhere. On page 1 of 5, first and prev are
        // plain labels, while next targets page 2 and last targets page 5.
        printOneSign(sb, FIRST_FORM, imgFirst, txtFirst, path, 1, pageNum != 1);
        // On page 1, prev still gets a form with pageNum 0, but no link submits it.
        printOneSign(sb, PREV_FORM, imgPrev, txtPrev, path, pageNum - 1, pageNum > 1);
        printOneSign(sb, NEXT_FORM, imgNext, txtNext, path, pageNum + 1, pageNum < totalPage);
        printOneSign(sb, LAST_FORM, imgLast, txtLast, path, totalPage, pageNum != totalPage);

        sb.append("<td>").append(txtCurPage).append("</td><td>").append(txtTotalPage).append("</td>\n");
        // The goto form follows the current/total cells in the same row.
        printGotoForm(sb, GOTO_FORM, path, pageNum, totalPage);

        sb.append("</tr></table>");
    }

    protected void printOneSign(StringBuilder sb, String formname, String img, String txt, String path,
            int pageNum, boolean printLink) {
        sb.append("<td>");
        // The form is written before the link, so the link's script has a form of that name to
        // submit.
        printForm(sb, formname, path, pageNum);

        if (printLink)
            printLink(sb, formname);
        appendTxtOrImg(sb, img, txt);
        if (printLink)
            sb.append("</a>");

        sb.append("</td>\n");
    }

    private void appendTxtOrImg(StringBuilder sb, String img, String txt) {
        // isUndefined also treats JSTL's "???key???" result for a missing image key as absent, so
        // the text label is used instead.
        if (!TagUtil.isUndefined(img)) {
            sb.append("<img src=\"").append(img).append("\" border=0>");
        } else {
            sb.append(txt);
        }
    }

    private void prepareTxt(int pageNum, int totalPage, int pageSize) throws JspException {
        txtFirst = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_FIRST, bundle);
        txtPrev = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_PREV, bundle);
        txtNext = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_NEXT, bundle);
        txtLast = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_LAST, bundle);

        // Page numbers are passed as format arguments, so the bundle patterns decide where the
        // number appears.
        txtCurPage = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_CUR, pageNumToParamArray(pageNum), bundle);
        txtTotalPage = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_TOTAL, pageNumToParamArray(totalPage),
                bundle);
        txtPageSize = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_SIZE, pageNumToParamArray(pageSize),
                bundle);
        txtGoto = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_GOTO, bundle);

        // Shown by the goto form's onsubmit script when the typed number is out of range.
        txtAlert = LocaleSupport.getLocalizedMessage(pageContext, KEY_PAGE_ALERT, bundle);
    }

    private void prepareImg(String webroot) throws JspException {
        imgFirst = prepareOneImg(webroot, KEY_PAGE_FIRST_IMG);
        imgPrev = prepareOneImg(webroot, KEY_PAGE_PREV_IMG);
        imgNext = prepareOneImg(webroot, KEY_PAGE_NEXT_IMG);
        imgLast = prepareOneImg(webroot, KEY_PAGE_LAST_IMG);
        imgGoto = prepareOneImg(webroot, KEY_PAGE_GOTO_IMG);
    }

    private String prepareOneImg(String webroot, String key) throws JspException {
        String img = LocaleSupport.getLocalizedMessage(pageContext, key, bundle);

        if (img == null) {
            return null;
        }

        // Paths starting with "/" are taken as relative to the context path. A missing key comes
        // back as "???key???", which passes through unchanged and is later caught by isUndefined.
        if (img.startsWith("/")) {
            img = webroot + img;
        }

        return img;
    }

    private void printGotoForm(StringBuilder sb, String formname, String path, int pageNum, int totalPage) {
        sb.append("<form name=\"").append(formname).append("\" action=\"").append(path).append("\" method=\"post\"");
        // The client check blocks values at or below 0 and above totalPage; for example, 6 is
        // blocked when there are 5 pages.
        sb.append(" onsubmit=\"javascript: if(this.pageNum.value<=0||this.pageNum.value>").append(totalPage)
                .append("){ alert('").append(txtAlert).append("'); return false;} \"");
        sb.append(">\n");

        printQueryCondition(sb);
        sb.append("<td>");
        // The text box is named pageNum like the hidden fields, so every form posts the page
        // number under the same parameter.
        sb.append("<input type=text size=3 name=\"pageNum\" value=\"").append(pageNum).append("\">\n");
        sb.append("</td><td>");
        // An undefined goto image falls back to a submit button labelled with the goto text.
        if (TagUtil.isUndefined(imgGoto)) {
            sb.append("<input type=\"submit\" name=\"submit\" value=\"").append(txtGoto).append("\">\n");
        } else {
            sb.append("<input type=\"image\" src=\"").append(imgGoto).append("\">");
        }
        sb.append("</td>\n</form>\n");
    }

    private void printForm(StringBuilder sb, String formname, String path, int pageNum) {
        sb.append("<form name=\"").append(formname).append("\" action=\"").append(path).append("\" method=\"post\">\n");
        sb.append("<input type=hidden name=\"pageNum\" value=\"").append(pageNum).append("\">\n");
        printQueryCondition(sb);
        sb.append("</form>\n");
    }

    protected void printQueryCondition(StringBuilder sb) {
        if (propMap != null) {
            // Iterates a HashMap, so the hidden fields come out in no fixed order.
            Iterator iter = propMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = propMap.get(key);
                printHiddenField(sb, key, value);
            }
        }
    }

    protected void printHiddenField(StringBuilder sb, String key, String value) {
        // Only the value is escaped; the key is written as it comes from the condition names.
        sb.append("<input type=hidden name=\"").append(key).append("\" value=\"").append(TagUtil.escapeHtml(value))
                .append("\">\n");
    }

    private void printLink(StringBuilder sb, String formName) {
        sb.append("<a href=\"javascript: document.forms['").append(formName).append("'].submit()\">\n");
    }

    private void getQueryCondition(PageInfo info) {
        // Cleared first so names from an earlier render of a reused handler do not carry into this
        // one.
        propMap.clear();
        String[] condNames = info.getQueryCondition();

        if (condNames == null) {
            return;
        }

        for (int i = 0; i < condNames.length; i++) {
            String value = pageContext.getRequest().getParameter(condNames[i]);
            // A condition missing from the request is still written as an empty hidden field, so
            // each form carries the same set of names.
            if (value == null) {
                value = "";
            }

            propMap.put(condNames[i], value);
        }
    }

    /**
     * Both overrides only delegate to TagSupport.
     */
    @Override
    public int doEndTag() throws JspException {
        return super.doEndTag();
    }

    @Override
    public void release() {
        super.release();
    }
}
