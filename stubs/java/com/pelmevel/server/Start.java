// Stand-in for the server's process: runs the module's APIs, purge agents and user exits from the command line.
package com.pelmevel.server;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.YFCDBConnectionFactory;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.yfs.japi.YFSEnvironment;

/**
 * Usage: Start [step...], the steps running in order on one context, each committed on success and
 * rolled back on failure:
 * <ul>
 * <li>{@code <apiName> <input.xml>}: calls that method of YPMApiImpl and prints the output XML;</li>
 * <li>{@code -sql <file.sql>}: runs the statements of the file (separated by ";" at the end of a line), e.g. master data;</li>
 * <li>{@code -purge <agent class> <criteria.xml>}: runs the purge agent until nothing is left to purge;</li>
 * <li>{@code -ue <class> <method> <input.xml>}: calls the public (YFSEnvironment, Document) method of a new instance, e.g. a user exit;</li>
 * <li>{@code -orderPriceInput <order.xml>}: records the lines of the order as the server's order flow does before it prices
 * the order: the transaction object getOrderPriceInput maps "ItemID|UnitOfMeasure|Quantity|IsPriceLocked" (the quantity as
 * a double) to the LineIDs of the lines with that key, in document order. It holds until the next step commits.</li>
 * </ul>
 * A YFCException prints its error code and attributes. The exit status is 1 when a step failed.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Start [<apiName> <input.xml> | -sql <file.sql> | -purge <agentClass> <criteria.xml> | -ue <class> <method> <input.xml> | -orderPriceInput <order.xml>]...");
			System.exit(2);
		}
		((YFCModuleInitializer) newInstance("com.pelmevel.ypm.core.initializer.YPMEntityInitializer")).initialize();
		boolean ok = true;
		try (Connection conn = YFCDBConnectionFactory.getConnection()) {
			conn.setAutoCommit(false);
			YFSContext ctx = new YFSContext(conn, System.getProperty("user.name"), "Start");
			int i = 0;
			while (i < args.length) {
				int n = "-purge".equals(args[i]) ? 3 : "-ue".equals(args[i]) ? 4 : 2;
				ok &= run(ctx, Arrays.copyOfRange(args, i, i + n));
				i += n;
			}
		}
		System.exit(ok ? 0 : 1);
	}

	private static boolean run(YFSContext ctx, String[] step) {
		try {
			if (step[step.length - 1] == null) {
				throw new IllegalArgumentException("missing argument after " + step[0]);
			}
			if ("-sql".equals(step[0])) {
				int n = runSql(ctx.getConnection(), step[1]);
				ctx.commit();
				System.out.println("<!-- " + step[1] + ": " + n + " statements -->");
			} else if ("-purge".equals(step[0])) {
				YCPAbstractPurgeAgent agent = (YCPAbstractPurgeAgent) newInstance(step[1]);
				int n = agent.execute(ctx, parse(step[2]));
				ctx.commit();
				System.out.println("<!-- " + step[1] + ": " + n + " records purged -->");
			} else if ("-ue".equals(step[0])) {
				print(invoke(newInstance(step[1]), step[2], ctx, parse(step[3])));
			} else if ("-orderPriceInput".equals(step[0])) {
				ctx.setTxnObject("getOrderPriceInput", orderPriceInput(parse(step[1])));
			} else {
				print(invoke(newInstance("com.pelmevel.ypm.api.YPMApiImpl"), step[0], ctx, parse(step[1])));
			}
			return true;
		} catch (Throwable t) {
			ctx.rollback();
			Throwable e = t instanceof InvocationTargetException ? t.getCause() : t;
			if (e instanceof YFCException) {
				YFCException yex = (YFCException) e;
				System.err.println("ERROR " + yex.getLastErrorCode() + (yex.getErrorDescription() == null ? "" : ": " + yex.getErrorDescription()));
				for (Map.Entry<String, String> attr : yex.getAttributes().entrySet()) {
					System.err.println("  " + attr.getKey() + "=" + attr.getValue());
				}
			} else {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * The transaction object getOrderPriceInput of the order, each line read as the order-price user exits read it (through
	 * YFCElement: a missing IsPriceLocked is null).
	 */
	public static HashMap<String, ArrayList<String>> orderPriceInput(Document order) {
		HashMap<String, ArrayList<String>> lines = new HashMap<>();
		for (YFCElement line : YFCDocument.getDocumentFor(order).getDocumentElement().getElementsByTagName("OrderLine")) {
			if (!YFCObject.isVoid(line.getAttribute("LineID"))) {
				String key = line.getAttribute("ItemID") + "|" + line.getAttribute("UnitOfMeasure") + "|"
						+ line.getDoubleAttribute("Quantity") + "|" + line.getAttribute("IsPriceLocked");
				lines.computeIfAbsent(key, k -> new ArrayList<>()).add(line.getAttribute("LineID"));
			}
		}
		return lines;
	}

	/** The module's classes are found by name, so that this class builds without them. */
	private static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** Calls target.method(env, input) and commits; the caller rolls back when it throws. */
	private static Document invoke(Object target, String method, YFSContext ctx, Document input) throws Exception {
		Method m = target.getClass().getMethod(method, YFSEnvironment.class, Document.class);
		Document out = (Document) m.invoke(target, ctx, input);
		ctx.commit();
		return out;
	}

	private static Document parse(String file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
	}

	private static void print(Document doc) throws Exception {
		if (doc == null) {
			return;
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(out));
		System.out.println(out.toString().trim());
	}

	private static int runSql(Connection conn, String file) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		int n = 0;
		try (Statement stmt = conn.createStatement()) {
			for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
				if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
					stmt.execute(sql);
					n++;
				}
			}
		}
		return n;
	}
}
