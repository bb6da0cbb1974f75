package com.pelmevel.ypm;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCDBConnectionFactory;
import com.pelmevel.ypm.api.YPMApiImpl;
import com.pelmevel.ypm.core.initializer.YPMEntityInitializer;

/**
 * Base of the tests: the module is initialised as the server does it, and each test class gets a context
 * on a new in-memory database. Tests call YPMApiImpl as the server calls it, with that context.
 */
public abstract class YPMTestSupport {

	/**
	 * Numbers the databases so two test classes in one JVM never share one.
	 */
	private static final AtomicInteger databases = new AtomicInteger();

	protected static YFSContext ctx;
	protected static final YPMApiImpl api = new YPMApiImpl();

	@BeforeAll
	static void openContext() throws Exception {
		// Each class gets its own database name; DB_CLOSE_DELAY=-1 keeps it alive while no
		// connection is open, MODE=Oracle makes H2 accept Oracle syntax.
		System.setProperty("ypm.db.url", "jdbc:h2:mem:ypmtest" + databases.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		new YPMEntityInitializer().initialize();
		Connection conn = YFCDBConnectionFactory.getConnection();
		// Tests decide when work is kept: sql() commits, closeContext rolls back whatever is left
		// uncommitted.
		conn.setAutoCommit(false);
		ctx = new YFSContext(conn, "test", "test");
	}

	@AfterAll
	static void closeContext() throws Exception {
		// Only uncommitted work is undone; committed rows stay in the in-memory database for the
		// rest of the JVM.
		ctx.rollback();
		ctx.getConnection().close();
	}

	/** Runs the statements (separated by ';' at a line end) and commits. */
	protected static void sql(String statements) throws Exception {
		try (Statement stmt = ctx.getConnection().createStatement()) {
			// Splits only on a ';' at a line end or at the end of input, so "A;\nB" runs A and B
			// while a ';' inside a line stays; blank pieces are skipped.
			for (String sql : statements.split(";\\s*(\\r?\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
		// Commits so the rows survive the rollback in closeContext and any rollback a test makes.
		ctx.commit();
	}

	protected static Document doc(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	protected static String xml(Document doc) throws Exception {
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		// Without the declaration the output is the document element alone, so it can be compared
		// as text.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
