/*
 * Purges promotion usage history rows whose MODIFYTS is older than the purge-until date, built on
 * the base purge agent. getPurgeJobs pages through matching rows in ascending PromotionUsageKey
 * order and turns each row into a message that holds only its key. It uses the last message it
 * produced as a cursor for the next page. purge later takes one such message, reloads the row by
 * that key from the history table and passes it to the inherited purge. getPendingJobCount counts
 * the same date-bounded rows without the cursor, so it reports the whole backlog rather than what
 * follows the current page.
 */
package com.pelmevel.ypm.agent.purge;

import com.pelmevel.shared.dbclasses.YPM_Promotion_UsageDBHome;
import com.pelmevel.shared.dbclasses.YPM_Promotion_Usage_HDBHome;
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

public class YPMPromotionUsageHistoryPurgeAgent extends YCPAbstractPurgeAgent
{
	/**
	 * One logger shared by all instances, used for the timers and debug output below.
	 */
	private static YFCLogCategory	cat	= YFCLogCategory
												.instance(YPMPromotionUsageHistoryPurgeAgent.class);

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

			// Caps the page size: if the criteria omit NumRecordsToBuffer, at most 5000 rows are
			// fetched per call.
			int iNumTasksToBuffer = elemCriteria.getIntAttribute(
					"NumRecordsToBuffer", 5000);

			YPM_Promotion_Usage oLastPromotionUsage = null;
			// The previous message acts as the paging cursor. Its key is looked up again in the
			// history table so the query can resume after it. On the first call there is no
			// cursor, so the query starts from the lowest key.
			if (lastMessageCreated != null)
				oLastPromotionUsage = YPM_Promotion_Usage_HDBHome.getInstance()
						.selectWithKey(
								oEnv,
								YFCDocument.getDocumentFor(lastMessageCreated)
										.getDocumentElement());

			if (cat.isDebugEnabled())
				cat.debug("looking for PROMOTION USAGE HISTORY records to purge after date: '"
							+ getPurgeUntilDate(oEnv).toString() + "'");

			List<YPM_Promotion_Usage> records = getPromotionUsageHistoryRecords(
					oEnv, oLastPromotionUsage, iNumTasksToBuffer);

			if (cat.isDebugEnabled())
				cat.debug("Found '" + ((records != null) ? records.size() : 0)
						+ "'");

			// An empty page returns null rather than an empty list.
			if (records.size() == 0)
			{
				return purgeMessages;
			}
			// The template limits each message to the PromotionUsageKey attribute, which is the
			// only value purge reads back.
			YFCDocument docTemplate = YFCDocument.createDocument("Template");
			YFCElement elemTemplate = docTemplate.getDocumentElement();
			elemTemplate.setAttribute("PromotionUsageKey", "");

			purgeMessages = new ArrayList<Document>(records.size());
			// Messages keep the query's key order, so the last message in the list becomes the
			// cursor for the next call.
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
	 * Builds the condition MODIFYTS < purge-until date, adds key > cursor key when a cursor
	 * exists, and orders by key. For example, with cursor key "K100" and a page size of 5000, it
	 * returns up to 5000 old rows whose keys sort after "K100".
	 */
	private List<YPM_Promotion_Usage> getPromotionUsageHistoryRecords(
			YFSContext oEnv, YPM_Promotion_Usage oPromotionUsage,
			int iNumTasksToBuffer)
	{
		PLTQueryBuilder qry = new PLTQueryBuilder();
		YPM_Promotion_UsageDBHome dbhome = YPM_Promotion_Usage_HDBHome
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
			// A message without a key is skipped, with only a debug line.
			if (YFCCommon.isVoid(sPromotionUsageKey))
			{
				cat.debug("Message is void, no promotion usage history record found.");
				return;
			}

			if (cat.isDebugEnabled())
				cat.debug("Getting promotion records to purge: '"
						+ sPromotionUsageKey + "'");

			YPM_Promotion_Usage oPromotionUsage = YPM_Promotion_Usage_HDBHome
					.getInstance().selectWithPK(oCtx, sPromotionUsageKey);
			// A row that is no longer found is only logged. purge is still called with whatever
			// selectWithPK returned.
			if (YFCCommon.isVoid(oPromotionUsage) && cat.isDebugEnabled())
			{
				cat.debug("Record not found for Promotion Usage History record : "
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
	 * Rows are chosen by date and key alone, not by document type.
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
			// Uses the same date condition as the job query but no key cursor.
			lRetVal = YPM_Promotion_Usage_HDBHome.getInstance().countWithWhere(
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
