package com.garvitor.sweb.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * useful tag to select/disable options in a select-box or options in a check-box group
 * <p>
 * @param value the value the tag take for comparison
 * @param var the expression that might be equal to value param
 * @param matchMsg the message output when two expressions matched
 * @param noMatchMsg the message output when two expressions not matched
 * <p>
 * when the two expressions are equal, output the matchMsg, otherwise output the noMatchMsg
 */
public class MatchTag extends TagSupport
{
        private String value, var;
        private String matchMsg=DEFAULT_MATCH_MSG, noMatchMsg=DEFAULT_NOMATCH_MSG;
        /**
         * This default only fits option elements; a check-box group needs matchMsg set explicitly.
         */
        private final static String DEFAULT_MATCH_MSG="selected";
        private final static String DEFAULT_NOMATCH_MSG="";

        public int doStartTag() throws JspException
        {
                // With no match the output is noMatchMsg, which is empty unless set, so unmatched
                // options print nothing.
                String msg = noMatchMsg;
                // A null value never matches, even when var is null too. The comparison is exact
                // and case-sensitive.
                if (value != null && value.equals(var)) msg = matchMsg;
        
                JspWriter jw = pageContext.getOut();
                try
                {
                        jw.println(msg);
                } catch (IOException e)
                {
                        throw new JspException(e);
                }
                return SKIP_BODY;
        }

        @Override
        public int doEndTag() throws JspException
        {
                return EVAL_PAGE;
        }

        @Override
        public void release()
        {
                super.release();
                value=null;
                var=null;
                // Both messages go back to their defaults rather than to null, so a reused
                // instance prints "selected" or nothing again.
                noMatchMsg=DEFAULT_NOMATCH_MSG;
                matchMsg=DEFAULT_MATCH_MSG;
        }

        public void setMatchMsg(String matchMsg)
        {
                this.matchMsg = matchMsg;
        }

        public void setNoMatchMsg(String noMatchMsg)
        {
                this.noMatchMsg = noMatchMsg;
        }

        public void setValue(String value)
        {
                this.value = value;
        }

        public void setVar(String var)
        {
                this.var = var;
        }
}
