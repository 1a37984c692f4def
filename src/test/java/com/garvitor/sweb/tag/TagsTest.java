/*
 * Renders the sweb JSP tags on Spring mock page contexts and checks their output or the page
 * attributes they set. render swaps in a fresh response and page context for each tag, runs start
 * and end, and flushes the page writer so the HTML can be read back. validate fills the request
 * with messages from the shared ValidatorManager for the validator tag, and pageTag puts a
 * PageInfo in the request for the pager.
 */
package com.garvitor.sweb.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvitor.sweb.mvc.sample.User;
import com.garvitor.sweb.validation.ValidatorManagerTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * the tags rendered on a mock page context
 */
public class TagsTest {

    private MockServletContext context = new MockServletContext();
    private MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/user/list.do");
    private MockHttpServletResponse response = new MockHttpServletResponse();
    private MockPageContext pageContext = new MockPageContext(context, request, response);

    /**
     * A new response per call keeps each tag's output apart, and the flush moves buffered page
     * output into that response.
     */
    private String render(TagSupport tag) throws Exception {
        response = new MockHttpServletResponse();
        pageContext = new MockPageContext(context, request, response);
        tag.setPageContext(pageContext);
        tag.doStartTag();
        tag.doEndTag();
        pageContext.getOut().flush();
        return response.getContentAsString();
    }

    /**
     * Stores the messages from validating the given method with key and value pairs as input,
     * under the attribute the validator tag reads.
     */
    private void validate(String method, String... kv) throws Exception {
        request.setAttribute(ValidatorMsgTag.VALIDATOR_MSG, ValidatorManagerTest.manager()
                .validate("userAction", method, ValidatorManagerTest.map(kv)).getMsgList());
    }

    @Test
    public void validatorTagPrintsLabelAndMessage() throws Exception {
        validate("save", "name", "", "age", "3", "email", "a@b.com");
        ValidatorMsgTag tag = new ValidatorMsgTag();
        tag.setPageContext(pageContext);
        tag.setVar("msg");
        List<Object> msgs = new ArrayList<Object>();
        // Loops as a JSP container would, reading msg on each pass until the tag returns
        // SKIP_BODY.
        int next = tag.doStartTag();
        while (next != Tag.SKIP_BODY) {
            msgs.add(pageContext.getAttribute("msg"));
            next = tag.doAfterBody();
        }
        // Sorting makes the check independent of the order validation produced.
        Collections.sort((List) msgs);
        // default bundle message after a literal label; bundle label and message
        assertEquals("[姓名不能为空, 年龄必须是偶数]", msgs.toString());

        validate("save", "name", "abcdef");
        // With loop mode off the tag skips its body and instead sets one page attribute per
        // message, named msg_ with method and field.
        tag.setLoopmode(false);
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
        assertEquals("姓名长度不能超过5个字符", pageContext.getAttribute("msg_save_name"));

        // A password2 with no matching password gives the confirm message.
        validate("check", "password2", "b");
        tag.doStartTag();
        assertEquals("与密码不一致", pageContext.getAttribute("msg_check_password2"));
    }

    /**
     * Two rows per page with name as the carried query condition; the x=1 query string does not
     * appear in the form actions.
     */
    private PageTag pageTag(int pageNum, int totalRow) {
        PageInfo info = new PageInfo();
        info.setPageNum(pageNum);
        info.setPageSize(2);
        info.setTotalRow(totalRow);
        info.setQueryCondition(new String[] { "name" });
        request.setAttribute(PageTag.PAGE, info);
        PageTag tag = new PageTag();
        tag.setPageContext(pageContext);
        tag.setAction("/user/list.do?x=1");
        tag.setBundle("messages");
        tag.setNoResult("page.none");
        return tag;
    }

    @Test
    public void pageTagDrawsPager() throws Exception {
        request.setContextPath("/app");
        request.addParameter("name", "t\"m");
        // Five rows at two per page make page 2 of 3, so the first and next forms carry pages 1
        // and 3 with the name value HTML-escaped, and the jump box rejects pages above 3.
        String out = render(pageTag(2, 5));
        assertTrue(out, out.contains("<form name=\"page.first\" action=\"/app/user/list.do\" method=\"post\">\n"
                + "<input type=hidden name=\"pageNum\" value=\"1\">\n"
                + "<input type=hidden name=\"name\" value=\"t&quot;m\">\n</form>\n"
                + "<a href=\"javascript: document.forms['page.first'].submit()\">\nFirst</a>"));
        assertTrue(out, out.contains("name=\"pageNum\" value=\"3\">\n<input type=hidden name=\"name\" value=\"t&quot;m\">\n"
                + "</form>\n<a href=\"javascript: document.forms['page.next'].submit()\">\nNext</a>"));
        assertTrue(out, out.contains("<td>Page 2</td><td>of 3</td>"));
        assertTrue(out, out.contains("this.pageNum.value>3){ alert('Wrong page')"));
        assertTrue(out, out.contains("<input type=\"submit\" name=\"submit\" value=\"Go\">"));

        out = render(pageTag(3, 5));
        // On the last page Last is plain text instead of a link.
        assertTrue(out, out.contains("</form>\nLast</td>"));
        // A single page prints only the page count, and zero rows print the noResult bundle text.
        assertEquals("<table border=0><tr><td>Page 1</td><td>of 1</td></tr></table>", render(pageTag(1, 2)).trim());
        assertEquals("<table border=0><tr><td>No result</td></tr></table>", render(pageTag(1, 0)).trim());
    }

    @Test
    public void navigatorMatchAndDump() throws Exception {
        request.setContextPath("/app");
        request.addParameter("name", "tom");
        NavigatorTag nav = new NavigatorTag();
        nav.setPath("home.user.edit");
        nav.setBundle("messages");
        nav.setUseTable(false);
        // Each dotted segment becomes a link, the users link carrying the request's name
        // parameter, and the last segment is plain text.
        assertEquals("<a href=\"/app/index.jsp\">Home</a>&nbsp;&nbsp;&gt;&nbsp;&nbsp;"
                + "<a href=\"/app/user/list.do?name=tom\">Users</a>&nbsp;&nbsp;&gt;&nbsp;&nbsp;Edit", render(nav).trim());
        // without a path of its own, a reused tag takes each request's path
        NavigatorTag byRequest = new NavigatorTag();
        byRequest.setBundle("messages");
        // The first render uses home.user; the second must follow the changed attribute, not keep
        // the earlier path.
        request.setAttribute(NavigatorTag.NAVIGATOR_KEY, "home.user");
        render(byRequest);
        request.setAttribute(NavigatorTag.NAVIGATOR_KEY, "home");
        assertEquals("<table ><tr><td>Home</td></tr></table>", render(byRequest).trim());

        MatchTag match = new MatchTag();
        // Prints selected only when value equals var.
        match.setValue("2");
        match.setVar("2");
        assertEquals("selected", render(match).trim());
        match.setVar("3");
        assertEquals("", render(match).trim());

        User user = new User();
        user.setName("tom");
        DumpTag dump = new DumpTag();
        dump.setObj(user);
        // A bean dumps one table row per property, and with useTable off a map prints as Map[k=v].
        assertTrue(render(dump).contains("<tr><td align=\"center\">name</td><td align=\"center\">tom</td></tr>"));
        dump.setObj(Collections.singletonMap("k", "v"));
        dump.setUseTable(false);
        assertEquals("Map[k=v]", render(dump).trim());
    }
}
