package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * Template of a manage API over one entity. getEntity returns the stored entity, or a new unsaved
 * one, for the input. Operation="Delete" deletes a stored entity (beforeDelete, deleteEntity);
 * otherwise a new entity goes through beforeInsert and a stored one through beforeModify, and both
 * are then saved by loadAndUpdateEntity. The result is afterManage's document, by default the
 * entity's XML. The operation handed to afterManage is "Delete", "Create" or "Modify".
 */
public abstract class YPMManageEntityApi<T extends YFCEntity> {

	/**
	 * A delete of an unstored entity still reaches afterManage with "Delete", and nothing is
	 * saved.
	 */
	public YFCDocument manageEntity(YFSContext ctx, YFCElement inDocElem) {
		T entity = getEntity(ctx, inDocElem);
		// A new entity may come without a database context; it is set before any hook or save
		// runs.
		if (entity.getDBContext() == null) {
			entity.setDBContext(ctx);
		}
		String operation;
		// Only the exact value "Delete" deletes; any other Operation, or none, creates or
		// modifies.
		if (YFCObject.equals(inDocElem.getAttribute("Operation"), "Delete")) {
			operation = "Delete";
			// A delete of an entity that is not stored has nothing to remove.
			if (!entity.isNewRecord()) {
				beforeDelete(ctx, entity, inDocElem);
				deleteEntity(entity);
			}
		} else {
			if (entity.isNewRecord()) {
				operation = "Create";
				beforeInsert(ctx, entity, inDocElem);
			} else {
				operation = "Modify";
				beforeModify(ctx, entity, inDocElem);
			}
			// Runs after beforeInsert or beforeModify, so any changes those hooks make to the
			// input are what gets read.
			loadAndUpdateEntity(ctx, entity, inDocElem);
		}
		return afterManage(ctx, operation, entity, inDocElem);
	}

	/**
	 * @return The stored entity matching the input, or a new unsaved instance.
	 */
	protected abstract T getEntity(YFSContext ctx, YFCElement inDocElem);

	protected abstract void beforeInsert(YFSContext ctx, T entity, YFCElement inDocElem);

	protected abstract void beforeModify(YFSContext ctx, T entity, YFCElement inDocElem);

	/**
	 * No check by default.
	 */
	protected void beforeDelete(YFSContext ctx, T entity, YFCElement inDocElem) {
	}

	protected abstract void deleteEntity(T entity);

	/**
	 * Reads the input onto the entity and saves it, for an insert as well as a modify.
	 */
	protected abstract void loadAndUpdateEntity(YFSContext ctx, T entity, YFCElement inDocElem);

	/**
	 * @return The output of the API: a document holding the entity's XML.
	 */
	protected YFCDocument afterManage(YFSContext ctx, String operation, T entity, YFCElement inDocElem) {
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.appendChild(entity.getXML(outDoc, null));
		return outDoc;
	}
}
