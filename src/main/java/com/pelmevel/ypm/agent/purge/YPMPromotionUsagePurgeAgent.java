/*
 * Purges promotion usage rows from the base table whose MODIFYTS is older than the purge-until
 * date. getPurgeJobs reads up to one page of matching rows, ordered by PromotionUsageKey, resuming
 * after the key in the last message it produced. It emits one key-only message per row. purge
 * resolves such a message back to its row and hands the row to the inherited purge.
 * getPendingJobCount counts every row older than the cutoff. Every lookup here uses the base
 * table's home, not the history home.
 */
package com.pelmevel.ypm.agent.purge;

import com.pelmevel.shared.dbclasses.YPM_Promotion_UsageDBHome;
import com.pelmevel.shared.dbi.YPM_Promotion_Usage;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class YPMPromotionUsagePurgeAgent extends YCPAbstractPurgeAgent
{

	/**
	 * One logger shared by all instances, used for timers and debug output.
	 */
	private static YFCLogCategory	cat	= YFCLogCategory
												.instance(YPMPromotionUsagePurgeAgent.class);

	/**
	 * Retrieves the list of records to be purged. The default implementation
	 * simply queries the records from the system based on the passed in
	 * criteria.
	 * 
	 * 
	 */
	public List getPurgeJobs(YFSEnvironment env, Document criteria,
								Document lastMessageCreated)
	{
		cat.beginTimer("getPurgeJobs:" + getApiName());
		try
		{
			List<Document> purgeMessages = null;
			YFCDocument docCriteria = YFCDocument.getDocumentFor(criteria);
			YFCElement elemCriteria = docCriteria.getDocumentElement();

			YFSContext oEnv = (YFSContext) env;

			// Page size comes from NumRecordsToBuffer and falls back to 5000 when the attribute is
			// absent.
			int iNumTasksToBuffer = elemCriteria.getIntAttribute(
					"NumRecordsToBuffer", 5000);

			YPM_Promotion_Usage oLastPromotionUsage = null;
			// When a previous message exists, its key is reloaded from the base table and used as
			// the cursor. Without one, paging starts at the smallest key.
			if (lastMessageCreated != null)
				oLastPromotionUsage = YPM_Promotion_UsageDBHome.getInstance()
						.selectWithKey(
								oEnv,
								YFCDocument.getDocumentFor(lastMessageCreated)
										.getDocumentElement());

			if (cat.isDebugEnabled())
				cat.debug("looking for PROMOTION USAGE records to purge after date: '"
							+ getPurgeUntilDate(oEnv).toString() + "'");

			List<YPM_Promotion_Usage> records = getPromotionUsageRecords(oEnv,
					oLastPromotionUsage, iNumTasksToBuffer);

			if (cat.isDebugEnabled())
				cat.debug("Found '" + ((records != null) ? records.size() : 0)
						+ "'");

			// No qualifying rows means the method returns null, not an empty list.
			if (records.size() == 0)
			{
				return purgeMessages;
			}
			YFCDocument docTemplate = YFCDocument.createDocument("Template");
			YFCElement elemTemplate = docTemplate.getDocumentElement();
			// Only PromotionUsageKey goes into each message, because purge needs nothing else to
			// find the row.
			elemTemplate.setAttribute("PromotionUsageKey", "");

			purgeMessages = new ArrayList<Document>(records.size());
			// Output follows the query's key order, so the list's last message is the resume point
			// for the following call.
			for (YPM_Promotion_Usage oPromotionUsage : records)
			{
				YFCDocument docOutMessage = YFCDocument.createDocument();
				YFCElement elemOutMessage = oPromotionUsage.getXML(
						docOutMessage, elemTemplate, getApiName());
				docOutMessage.appendChild(elemOutMessage);
				purgeMessages.add(docOutMessage.getDocument());
			}

			return purgeMessages;
		}
		finally
		{
			cat.endTimer("getPurgeJobs:" + getApiName());
		}
	}

	/**
	 * Builds the condition MODIFYTS < cutoff, plus PromotionUsageKey > cursor key when a cursor is
	 * given, sorted by key and limited to the page size. For example, a cursor of "K100" with a
	 * page size of 5000 yields the next 5000 old keys after "K100".
	 */
	private List<YPM_Promotion_Usage> getPromotionUsageRecords(YFSContext oEnv,
			YPM_Promotion_Usage oPromotionUsage, int iNumTasksToBuffer)
	{
		PLTQueryBuilder qry = new PLTQueryBuilder();
		YPM_Promotion_UsageDBHome dbhome = YPM_Promotion_UsageDBHome
				.getInstance();
		YFCDate purgetillDate = getPurgeUntilDate(oEnv);
		qry.appendYDate("MODIFYTS", "<", purgetillDate);

		if (oPromotionUsage != null)
		{
			qry.appendAND().appendString(
					dbhome.getColumnName("PromotionUsageKey"), ">",
					oPromotionUsage.getPromotion_Usage_Key());
		}
		qry.appendOrderBy(dbhome.getColumnName("PromotionUsageKey"));

		return dbhome.listWithWhere(oEnv, qry, iNumTasksToBuffer);
	}

	public void purge(YFSEnvironment oEnv, Document executionMessage)
	{
		cat.beginTimer("purge");
		try
		{
			YFSContext oCtx = (YFSContext) oEnv;
			YFCDocument msgDoc = YFCDocument.getDocumentFor(executionMessage);
			YFCElement msgElm = msgDoc.getDocumentElement();

			String sPromotionUsageKey = msgElm
					.getAttribute("PromotionUsageKey");
			// A message with an empty key is ignored after a debug line.
			if (YFCCommon.isVoid(sPromotionUsageKey))
			{
				cat.debug("Message is void, no promotion usage record found.");
				return;
			}

			if (cat.isDebugEnabled())
				cat.debug("Getting promotion records to purge: '"
						+ sPromotionUsageKey + "'");

			YPM_Promotion_Usage oPromotionUsage = YPM_Promotion_UsageDBHome
					.getInstance().selectWithPK(oCtx, sPromotionUsageKey);
			// Rows already gone are only reported in debug output. The inherited purge is called
			// regardless, with the selectWithPK result.
			if (YFCCommon.isVoid(oPromotionUsage) && cat.isDebugEnabled())
			{
				cat.debug("Record not found for Promotion Usage : "
						+ sPromotionUsageKey);
			}
			purge(oCtx, oPromotionUsage);
		}
		finally
		{
			cat.endTimer("purge");
		}
	}

	/**
	 * Selection here never depends on document type.
	 */
	public boolean isPurgeForDocumentType()
	{

		return false;
	}

	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria)
	{
		cat.beginTimer("getPendingJobCount");
		try
		{
			long lRetVal = 0;
			// Gets date till which all records can be purged.
			YFCDate purgetillDate = getPurgeUntilDate(ctx);

			// Get where clause details
			PLTQueryBuilder qBldr = getWhereClausePurgeUntilDate(purgetillDate);
			// Counts with the date condition only, ignoring any paging cursor.
			lRetVal = YPM_Promotion_UsageDBHome.getInstance().countWithWhere(
					ctx, qBldr);
			return lRetVal;
		}
		finally
		{
			cat.endTimer("getPendingJobCount");
		}
	}

	private PLTQueryBuilder getWhereClausePurgeUntilDate(YFCDate purgetillDate)
	{
		return new PLTQueryBuilder().appendYDate("MODIFYTS",
				"<", purgetillDate);
	}
}
