-- Master data of the pricing rule samples (load after samples/master-data.sql): a seller of the enterprise ACME that
-- prices with ACME's data, and an order attribute for the rules' order attribute filters.
MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)
  KEY (ORGANIZATION_KEY) VALUES ('SHOP1', 'SHOP1', 'ACME', 'ACME', 'Y', 'N');
MERGE INTO YFS_ATTRIBUTE (ATTRIBUTE_KEY, ORGANIZATION_CODE, ATTRIBUTE_DOMAIN_ID, ATTRIBUTE_GROUP_ID, ATTRIBUTE_ID, DATA_TYPE, ALLOWED_FOR_PRICING)
  KEY (ATTRIBUTE_KEY) VALUES ('ACME_CHANNEL', 'ACME', 'OrderAttribute', 'ORDER', 'Channel', 'TEXT', 'Y');
