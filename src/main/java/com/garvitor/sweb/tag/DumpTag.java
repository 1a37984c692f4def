/*
 * Writes a dump of the object given by the obj attribute into the page. It picks one of four
 * DebugUtil formatters by two tests: whether the object is a Map, and whether useTable is set. The
 * tag has no body. release resets both attributes so a pooled instance starts from the defaults.
 */
package com.garvitor.sweb.tag;

import com.garvitor.sweb.util.DebugUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class DumpTag extends TagSupport
{
        private Object obj;
        /**
         * Defaults to true, so the HTML table form is used unless the page sets useTable to false.
         */
        private boolean useTable = true;

        public int doStartTag() throws JspException
        {
                String dumpStr;
                // The Map check comes first because a Map would otherwise be dumped as a bean; a
                // null obj falls to the bean formatters.
                if (useTable) {
                        if (obj instanceof Map) {
                                dumpStr = DebugUtil.dumpMapToHTMLTable((Map) obj);
                        } else dumpStr = DebugUtil.dumpBeanToHTMLTable(obj);
                } else {
                        if (obj instanceof Map) {
                                dumpStr = DebugUtil.dumpMapToString((Map) obj);
                        } else dumpStr = DebugUtil.dumpBeanToString(obj);
                }
        
                JspWriter jw = pageContext.getOut();
                try
                {
                        jw.println(dumpStr);
                } catch (IOException e)
                {
                        // Wraps the write failure so it leaves through the checked exception that
                        // the tag API allows.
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
                obj = null;
                useTable = true;
        }

        public void setObj(Object obj)
        {
                this.obj = obj;
        }

        public void setUseTable(boolean useTable)
        {
                this.useTable = useTable;
        }
}
