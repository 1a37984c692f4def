/*
 * Plain holder of paging state: the current page number, the page size, the total row count and
 * the request parameter names to carry over when paging; the numbers start at zero and the array
 * at null until set.
 */
package com.garvitor.sweb.tag;

/**
 * 分页信息，由PageAction放入request，PageTag读取
 */
public class PageInfo {
    private int pageNum;
    private int pageSize;
    private int totalRow;
    private String[] queryCondition; // 翻页时需要保持的请求参数名

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    public String[] getQueryCondition() {
        return queryCondition;
    }

    /**
     * The array reference is stored as given, not copied, so later changes to the caller's array
     * show through here.
     */
    public void setQueryCondition(String[] queryCondition) {
        this.queryCondition = queryCondition;
    }
}
