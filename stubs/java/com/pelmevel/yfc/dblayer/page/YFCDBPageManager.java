// Stand-in for the server's YFCDBPageManager: reads one page of a list and wraps the list output in a Page element.
package com.pelmevel.yfc.dblayer.page;

import java.util.ArrayList;
import java.util.List;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * &lt;Paginate PageNumber="n" PageSize="s"/&gt; (defaults 1 and 100) reads rows (n-1)*s+1 to n*s in the
 * order of &lt;OrderBy&gt; (or the home's default order). The output is
 * &lt;Page PageNumber PageSize IsFirstPage IsLastPage&gt;&lt;Output&gt;list&lt;/Output&gt;&lt;/Page&gt;.
 */
public class YFCDBPageManager {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static YFCPageData getPage(YFCDBContext ctx, YFCEntityDBHome<?, ?> home, List out, PLTQueryBuilder where,
			YFCElement paginate, YFCElement orderBy, Object unused) {
		int pageNumber = Math.max(1, paginate.getIntAttribute("PageNumber", 1));
		int pageSize = Math.max(1, paginate.getIntAttribute("PageSize", 100));
		YFCElement input = YFCDocument.createDocument("Input").getDocumentElement();
		if (orderBy != null) {
			input.importNode(orderBy);
		}
		String cond = where.getWhereClause().trim();
		if (cond.regionMatches(true, 0, "WHERE", 0, 5)) {
			cond = cond.substring(5);
		}
		String sql = home.getSelectStmt(null) + " /*PLACEHOLDER*/ WHERE " + (cond.trim().length() == 0 ? "1 = 1" : cond) + " " + home.getOrderByClause(input);
		List rows = new ArrayList();
		home.listEntitiesWithSelectPS(ctx, sql, rows, (pageNumber - 1) * pageSize, pageSize + 1, where.getBinds());
		boolean last = rows.size() <= pageSize;
		out.addAll(last ? rows : rows.subList(0, pageSize));
		return new YFCPageData(pageNumber, pageSize, last);
	}

	/** Moves the list element into Page/Output; the Page element becomes the document root when the root is the list (the caller passes the root). */
	public static YFCElement formPageOutput(YFCDBContext ctx, YFCPageData page, YFCDocument doc, YFCElement list) {
		YFCElement pageEl = doc.createElement("Page");
		pageEl.setAttribute("PageNumber", page.getPageNumber());
		pageEl.setAttribute("PageSize", page.getPageSize());
		pageEl.setAttribute("IsFirstPage", page.isFirstPage());
		pageEl.setAttribute("IsLastPage", page.isLastPage());
		YFCElement root = doc.getDocumentElement();
		if (root != null && root.getNodeName().equals(list.getNodeName())) {
			doc.getDocument().removeChild(doc.getDocument().getDocumentElement());
			doc.appendChild(pageEl);
		}
		pageEl.createChild("Output").appendChild(list);
		return pageEl;
	}
}
