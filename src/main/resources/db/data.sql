-- Rows the program needs to run. Applied at every start; INSERT IGNORE keeps what is there.

INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_STR, CREATE_TIME, MODIFY_TIME) VALUES
  ('fileBlacklist', 'Forbidden upload suffixes', 'file', 'exe,bat,cmd,sh,com,msi,dll,vbs,js,jar', NOW(), NOW()),
  ('fileType', 'Allowed share-file types', 'file', '*', NOW(), NOW());
