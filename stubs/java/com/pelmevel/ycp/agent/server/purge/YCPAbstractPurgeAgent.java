// Stand-in for the server's YCPAbstractPurgeAgent: the agent frame that drives a purge agent's jobs.
package com.pelmevel.ycp.agent.server.purge;

import java.util.List;

import org.w3c.dom.Document;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.japi.YFSEnvironment;

/**
 * The agent's criteria document gives RetentionDays, the number of days a record is kept: records
 * last modified before the start of the day that many days ago are purged. The criteria has no
 * default for it; running without it is an error.
 */
public abstract class YCPAbstractPurgeAgent {

	private Document criteria;

	/** One message per record to purge, after the record of lastMessageCreated when given; null or empty when none is left. */
	public abstract List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated);

	public abstract void purge(YFSEnvironment env, Document executionMessage);

	public abstract long getPendingJobCount(YFSContext ctx, YFCElement criteria);

	/**
	 * Runs the agent as the server's agent frame does: fetches a batch of messages, purges each, and
	 * fetches the next batch after the last message, until no message is left. Returns the number of
	 * messages processed.
	 */
	public int execute(YFSEnvironment env, Document criteria) {
		this.criteria = criteria;
		int count = 0;
		List jobs = getPurgeJobs(env, criteria, null);
		while (jobs != null && !jobs.isEmpty()) {
			for (Object job : jobs) {
				purge(env, (Document) job);
			}
			count += jobs.size();
			jobs = getPurgeJobs(env, criteria, (Document) jobs.get(jobs.size() - 1));
		}
		return count;
	}

	/** Names the agent in its timers and message elements. */
	public String getApiName() {
		return getClass().getSimpleName();
	}

	/** The start of the day RetentionDays (from the criteria) before today. */
	public YFCDate getPurgeUntilDate(YFSContext ctx) {
		YFCElement elem = criteria == null ? null : YFCDocument.getDocumentFor(criteria).getDocumentElement();
		if (elem == null || !elem.hasAttribute("RetentionDays")) {
			throw new IllegalStateException(getApiName() + ": the purge criteria must give RetentionDays");
		}
		int days = elem.getIntAttribute("RetentionDays");
		return new YFCDate(ctx.getDBDate().getNewDate(-days).getString());
	}

	/** Deletes the record (with its child records); a null record is left alone. */
	protected void purge(YFSContext ctx, YFCEntity record) {
		if (record != null) {
			record.deleteRecursive();
		}
	}
}
