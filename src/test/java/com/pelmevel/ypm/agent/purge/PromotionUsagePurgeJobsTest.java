/*
 * Runs both purge agents on an H2 database seeded with rows dated some days before now, then
 * checks which keys remain in each table.
 */
package com.pelmevel.ypm.agent.purge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelmevel.ypm.YPMTestSupport;

/**
 * The promotion usage purge agents, run as the agent frame runs them: records last modified before the
 * purge-until date (RetentionDays) go, in batches of NumRecordsToBuffer, newer ones stay.
 */
class PromotionUsagePurgeJobsTest extends YPMTestSupport {

	/**
	 * RetentionDays 90 puts the cutoff between the 91-day-old rows, which must go, and the
	 * 89-day-old ones, which must stay; a buffer of 2 spreads five old rows over three batches.
	 */
	private static final String CRITERIA = "<PurgeCriteria RetentionDays=\"90\" NumRecordsToBuffer=\"2\"/>";

	@BeforeEach
	void clear() throws Exception {
		// The in-memory database lasts for the whole test class, so each test first empties both
		// tables.
		sql("DELETE FROM YPM_PROMOTION_USAGE;\nDELETE FROM YPM_PROMOTION_USAGE_H");
	}

	@Test
	void usagePurgeAgentPurgesTheOldRecordsInBatches() throws Exception {
		insert("YPM_PROMOTION_USAGE", 91, "K1", "K3", "K4", "K5", "K6");
		insert("YPM_PROMOTION_USAGE", 89, "K2");
		insert("YPM_PROMOTION_USAGE_H", 91, "H1");

		int purged = new YPMPromotionUsagePurgeAgent().execute(ctx, doc(CRITERIA));
		ctx.commit();

		// The count of five covers all old usage rows across the batches; the old history row H1
		// shows that this agent leaves the other table alone.
		assertEquals(5, purged);
		assertEquals(List.of("K2"), keys("YPM_PROMOTION_USAGE"));
		assertEquals(List.of("H1"), keys("YPM_PROMOTION_USAGE_H"));
	}

	@Test
	void historyPurgeAgentPurgesTheOldHistoryRecordsInBatches() throws Exception {
		insert("YPM_PROMOTION_USAGE_H", 91, "H1", "H3", "H4", "H5", "H6");
		insert("YPM_PROMOTION_USAGE_H", 89, "H2");
		insert("YPM_PROMOTION_USAGE", 91, "K1");

		int purged = new YPMPromotionUsageHistoryPurgeAgent().execute(ctx, doc(CRITERIA));
		ctx.commit();

		assertEquals(5, purged);
		assertEquals(List.of("H2"), keys("YPM_PROMOTION_USAGE_H"));
		assertEquals(List.of("K1"), keys("YPM_PROMOTION_USAGE"));
	}

	@Test
	void messageWithoutKeyOrWithAnUnknownKeyPurgesNothing() throws Exception {
		insert("YPM_PROMOTION_USAGE", 91, "K1");

		// K1 is old enough to purge, so its survival shows that purge removes only a key the
		// message names.
		new YPMPromotionUsagePurgeAgent().purge(ctx, doc("<PromotionUsage/>"));
		new YPMPromotionUsagePurgeAgent().purge(ctx, doc("<PromotionUsage PromotionUsageKey=\"NONE\"/>"));
		ctx.commit();

		assertEquals(List.of("K1"), keys("YPM_PROMOTION_USAGE"));
	}

	private static void insert(String table, int daysAgo, String... keys) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			// Each INSERT ends with a semicolon and a newline, the separator sql() splits on, so
			// all rows go in with one call.
			sb.append("INSERT INTO ").append(table).append(" (PROMOTION_USAGE_KEY, ORGANIZATION_CODE, PROMOTION_ID, MODIFYTS) VALUES ('")
					.append(key).append("', 'ACME', 'SAVE10', DATEADD('DAY', -").append(daysAgo).append(", CURRENT_TIMESTAMP));\n");
		}
		sql(sb.toString());
	}

	private static List<String> keys(String table) throws Exception {
		List<String> keys = new ArrayList<>();
		try (Statement stmt = ctx.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("SELECT PROMOTION_USAGE_KEY FROM " + table + " ORDER BY 1")) {
			while (rs.next()) {
				keys.add(rs.getString(1));
			}
		}
		return keys;
	}
}
