package com.pelmevel.ypm.business.pricelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BiFunction;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeAll;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.ypm.YPMTestSupport;

/**
 * The price list jobs' tests: the master data of the samples (enterprise ACME, its items TEA and
 * COFFEE, customer C1, seller SHOP1, order attribute Channel), API calls committed as the server
 * does, and XPath reads of the output.
 */
abstract class PricelistJobsTestBase extends YPMTestSupport {

	@BeforeAll
	static void loadMasterData() throws Exception {
		// The master data loads once for the class, and every call commits. Data therefore
		// outlives each test, which is why every test names its own price lists.
		sql(Files.readString(Paths.get("samples/master-data.sql")));
		sql(Files.readString(Paths.get("samples/pricelist/master-data.sql")));
	}

	/** Calls the API with the input and commits, as the server does after a successful call. */
	static Document call(BiFunction<YFSEnvironment, Document, Document> apiMethod, String input) throws Exception {
		Document out = apiMethod.apply(ctx, doc(input));
		// Committing here lets a later call, or a direct SQL read, see what this call wrote.
		ctx.commit();
		return out;
	}

	/** Calls the API, expects a YFCException with the error code and rolls back. */
	static YFCException fails(String errorCode, BiFunction<YFSEnvironment, Document, Document> apiMethod, String input) throws Exception {
		Document in = doc(input);
		YFCException ex = assertThrows(YFCException.class, () -> apiMethod.apply(ctx, in));
		// The rollback comes before the code check, so a wrong error code still leaves the context
		// without the failed call's partial writes.
		ctx.rollback();
		assertEquals(errorCode, ex.getLastErrorCode());
		return ex;
	}

	static String value(Document doc, String xpath) throws Exception {
		// A path that matches nothing yields "", so a missing attribute reads as the empty string,
		// not null.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}

	static int count(Document doc, String xpath) throws Exception {
		return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET)).getLength();
	}

	/** The lines of the price list, tiers included. */
	static Document lines(String pricelistName) throws Exception {
		// Without a seller this finds ACME's own header only. The lines of a list sold by SHOP1 do
		// not show here.
		return call(api::getPricelistLineList, "<PricelistLine><PricelistHeader PricelistName='" + pricelistName + "' OrganizationCode='ACME'/></PricelistLine>");
	}
}
