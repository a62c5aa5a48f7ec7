-- Rows the program needs to run. Applied at every start; INSERT IGNORE keeps what is there.

INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_STR, CREATE_TIME, MODIFY_TIME) VALUES
  ('fileBlacklist', 'Forbidden upload suffixes', 'file', 'exe,bat,cmd,sh,com,msi,dll,vbs,js,jar', NOW(), NOW()),
  ('fileType', 'Allowed share-file types', 'file', '*', NOW(), NOW());
INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_INT, CREATE_TIME, MODIFY_TIME) VALUES
  ('dataClearRetentionTime', 'Data retention days (0: keep all)', 'data', 0, NOW(), NOW());

INSERT IGNORE INTO t_tenant_info (ID, TENANT_ID, TENANT_NAME, DEFAULT_FLAG, TENANT_STATUS, CREATE_TIME, MODIFY_TIME) VALUES
  (1, 'default', 'default', 1, 1, NOW(), NOW());
