package com.pelmevel.ypm.bridge;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bridges the pricing module to the server's event configuration.
 */
public class YPMPricingBrigeUtil {

	private YPMPricingBrigeUtil() {
	}

	/**
	 * Returns the template of an event of a transaction, read from the classpath resource
	 * template/event/<transactionId>.<eventId>.xml. An event without a template gets an empty root
	 * element named after the transaction, so the event carries every attribute of the entity.
	 * Never null.
	 */
	public static YFCDocument getEventTemplate(YFSContext ctx, String transactionId, String eventId) {
		String resource = "template/event/" + transactionId + "." + eventId + ".xml";
		// The resource is loaded through the class loader, so the path has no leading slash. The
		// try-with-resources block closes the stream.
		try (InputStream in = YPMPricingBrigeUtil.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				return YFCDocument.createDocument(transactionId);
			}
			// The bytes are read as UTF-8, whatever the XML declaration says.
			return YFCDocument.getDocumentFor(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (java.io.IOException ex) {
			// An IO failure is rethrown unchecked, with the resource path attached.
			YFCException yex = new YFCException(ex);
			yex.setAttribute("Template", resource);
			throw yex;
		}
	}
}
