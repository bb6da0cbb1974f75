-- Master data of the pricing rule samples: a seller of the enterprise ACME (samples/master-data.sql) with its own
-- pricing organization, and a region.
MERGE INTO YFS_ORGANIZATION (ORGANIZATION_KEY, ORGANIZATION_CODE, CATALOG_ORGANIZATION_CODE, PRICING_ORGANIZATION_CODE, IS_SELLER, IS_ENTERPRISE)
  KEY (ORGANIZATION_KEY) VALUES ('SHOP1', 'SHOP1', 'ACME', 'ACME', 'Y', 'N');
