-- Rows the program needs to run. Applied at every start; INSERT IGNORE keeps what is there.

INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_STR, CREATE_TIME, MODIFY_TIME) VALUES
  ('fileBlacklist', 'Forbidden upload suffixes', 'file', 'exe,bat,cmd,sh,com,msi,dll,vbs,js,jar', NOW(), NOW()),
  ('fileType', 'Allowed share-file types', 'file', '*', NOW(), NOW());
INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_INT, CREATE_TIME, MODIFY_TIME) VALUES
  ('dataClearRetentionTime', 'Data retention days (0: keep all)', 'data', 0, NOW(), NOW());

INSERT IGNORE INTO t_tenant_info (ID, TENANT_ID, TENANT_NAME, DEFAULT_FLAG, TENANT_STATUS, CREATE_TIME, MODIFY_TIME) VALUES
  (1, 'default', 'default', 1, 1, NOW(), NOW());

-- Rows the users/roles/menus code needs: the console menu tree (global), the super administrator role (ID 0,
-- Role.ADMIN_ROLE_ID) with the manager identity, the root department, the admin user, and the sys_config keys read by
-- the password rules and the alert switches (SysConfig.*_ID).
-- Admin sign-in: userName admin, password Admin@123, stored as MD5 hex of the plain password (UserController);
-- with encryption.encryption=true the program hashes userName+password: then use adb3c3d82a71326f6018cdee12cc4549.
-- Menu types: 0 page, 1 button (MENU_KEY = the button key), 2 identity (1 manager, 2 developer, 3 owner, 4 apply; parent 0 = Menu.CONSOLE).
SET @SAUTH_OLD_SQL_MODE = @@SESSION.sql_mode;
SET SESSION sql_mode = CONCAT_WS(',', NULLIF(@@SESSION.sql_mode, ''), 'NO_AUTO_VALUE_ON_ZERO');

INSERT IGNORE INTO t_menu (ID, MENU_NAME, MENU_KEY, MENU_TYPE, MENU_URL, MENU_ICON, MENU_LEVEL, COMPONENT, REDIRECT, BUT_AUTH_FLG, PARENT_MENU_ID, SHOW_ORDER, HIDDEN, CREATE_TIME, MODIFY_TIME) VALUES
(1, 'manager', 'vo.status.menu_manager', 2, '/manager', 'iconmanager', 1, NULL, NULL, 0, 0, 1, 0, NOW(), NOW()),
(2, 'developer', 'vo.status.menu_developer', 2, '/develop', 'icondeveloper', 1, NULL, NULL, 0, 0, 2, 0, NOW(), NOW()),
(3, 'owner', 'vo.status.menu_owner', 2, '/owner', 'iconowner', 1, NULL, NULL, 0, 0, 3, 0, NOW(), NOW()),
(4, 'apply', 'vo.status.menu_apply', 2, '/apply', 'iconapply', 1, NULL, NULL, 0, 0, 4, 0, NOW(), NOW()),
(11, 'vo.status.menu_dashboard', NULL, 0, '/manager/dashboard', 'icondashboard', 2, 'manager/dashboard/index', NULL, 0, 1, 1, 0, NOW(), NOW()),
(13, 'vo.status.menu_robot', NULL, 0, '/manager/robot', 'iconrobot', 2, 'Layout', '/manager/robot/list', 0, 1, 2, 0, NOW(), NOW()),
(1301, 'vo.status.menu_robot_list', NULL, 0, '/manager/robot/list', '', 3, 'manager/robot/list', NULL, 1, 13, 1, 0, NOW(), NOW()),
(130101, 'add', 'add', 1, NULL, NULL, 4, NULL, NULL, 0, 1301, 1, 0, NOW(), NOW()),
(130102, 'edit', 'edit', 1, NULL, NULL, 4, NULL, NULL, 0, 1301, 2, 0, NOW(), NOW()),
(130103, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1301, 3, 0, NOW(), NOW()),
(130104, 'import', 'import', 1, NULL, NULL, 4, NULL, NULL, 0, 1301, 4, 0, NOW(), NOW()),
(130105, 'clear', 'clear', 1, NULL, NULL, 4, NULL, NULL, 0, 1301, 5, 0, NOW(), NOW()),
(130106, 'export', 'export', 1, NULL, NULL, 4, NULL, NULL, 0, 1301, 6, 0, NOW(), NOW()),
(1302, 'vo.status.menu_studio_list', NULL, 0, '/manager/robot/studio', '', 3, 'manager/robot/studio', NULL, 1, 13, 2, 0, NOW(), NOW()),
(130201, 'unbind', 'unbind', 1, NULL, NULL, 4, NULL, NULL, 0, 1302, 1, 0, NOW(), NOW()),
(130202, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1302, 2, 0, NOW(), NOW()),
(14, 'vo.status.menu_queue', NULL, 0, '/manager/queue', 'iconqueue', 2, 'Layout', '/manager/queue/list', 0, 1, 3, 0, NOW(), NOW()),
(1401, 'vo.status.menu_queue_list', NULL, 0, '/manager/queue/list', '', 3, 'manager/queue/list', NULL, 1, 14, 1, 0, NOW(), NOW()),
(140101, 'add', 'add', 1, NULL, NULL, 4, NULL, NULL, 0, 1401, 1, 0, NOW(), NOW()),
(140102, 'edit', 'edit', 1, NULL, NULL, 4, NULL, NULL, 0, 1401, 2, 0, NOW(), NOW()),
(140103, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1401, 3, 0, NOW(), NOW()),
(140104, 'view', 'view', 1, NULL, NULL, 4, NULL, NULL, 0, 1401, 4, 0, NOW(), NOW()),
(15, 'vo.status.menu_system', NULL, 0, '/manager/system', 'iconsystem', 2, 'Layout', '/manager/system/user', 0, 1, 4, 0, NOW(), NOW()),
(1501, 'vo.status.menu_user', NULL, 0, '/manager/system/user', '', 3, 'manager/system/user', NULL, 1, 15, 1, 0, NOW(), NOW()),
(150101, 'add', 'add', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 1, 0, NOW(), NOW()),
(150102, 'edit', 'edit', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 2, 0, NOW(), NOW()),
(150103, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 3, 0, NOW(), NOW()),
(150104, 'reset', 'reset', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 4, 0, NOW(), NOW()),
(150105, 'lock', 'lock', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 5, 0, NOW(), NOW()),
(150106, 'unlock', 'unlock', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 6, 0, NOW(), NOW()),
(150107, 'auth', 'auth', 1, NULL, NULL, 4, NULL, NULL, 0, 1501, 7, 0, NOW(), NOW()),
(1502, 'vo.status.menu_dept', NULL, 0, '/manager/system/dept', '', 3, 'manager/system/dept', NULL, 1, 15, 2, 0, NOW(), NOW()),
(150201, 'view', 'view', 1, NULL, NULL, 4, NULL, NULL, 0, 1502, 1, 0, NOW(), NOW()),
(150202, 'add', 'add', 1, NULL, NULL, 4, NULL, NULL, 0, 1502, 2, 0, NOW(), NOW()),
(150203, 'edit', 'edit', 1, NULL, NULL, 4, NULL, NULL, 0, 1502, 3, 0, NOW(), NOW()),
(150204, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1502, 4, 0, NOW(), NOW()),
(150205, 'import', 'import', 1, NULL, NULL, 4, NULL, NULL, 0, 1502, 5, 0, NOW(), NOW()),
(150206, 'export', 'export', 1, NULL, NULL, 4, NULL, NULL, 0, 1502, 6, 0, NOW(), NOW()),
(1503, 'vo.status.menu_role', NULL, 0, '/manager/system/role', '', 3, 'manager/system/role', NULL, 1, 15, 3, 0, NOW(), NOW()),
(150301, 'add', 'add', 1, NULL, NULL, 4, NULL, NULL, 0, 1503, 1, 0, NOW(), NOW()),
(150302, 'edit', 'edit', 1, NULL, NULL, 4, NULL, NULL, 0, 1503, 2, 0, NOW(), NOW()),
(150303, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1503, 3, 0, NOW(), NOW()),
(150304, 'auth', 'auth', 1, NULL, NULL, 4, NULL, NULL, 0, 1503, 4, 0, NOW(), NOW()),
(1504, 'vo.status.menu_sync_config', NULL, 0, '/manager/system/sync', '', 3, 'manager/system/sync', NULL, 0, 15, 4, 0, NOW(), NOW()),
(1505, 'vo.status.menu_app_manager', NULL, 0, '/manager/system/app', '', 3, 'manager/system/app', NULL, 1, 15, 5, 0, NOW(), NOW()),
(150501, 'add', 'add', 1, NULL, NULL, 4, NULL, NULL, 0, 1505, 1, 0, NOW(), NOW()),
(150502, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 1505, 2, 0, NOW(), NOW()),
(150503, 'view', 'view', 1, NULL, NULL, 4, NULL, NULL, 0, 1505, 3, 0, NOW(), NOW()),
(16, 'vo.status.menu_process', NULL, 0, '/manager/process', 'iconprocess', 2, 'Layout', '/manager/process/list', 0, 1, 5, 0, NOW(), NOW()),
(1601, 'vo.status.menu_process_list', NULL, 0, '/manager/process/list', '', 3, 'manager/process/list', NULL, 1, 16, 1, 0, NOW(), NOW()),
(160101, 'run', 'run', 1, NULL, NULL, 4, NULL, NULL, 0, 1601, 1, 0, NOW(), NOW()),
(160102, 'stop', 'stop', 1, NULL, NULL, 4, NULL, NULL, 0, 1601, 2, 0, NOW(), NOW()),
(160103, 'log', 'log', 1, NULL, NULL, 4, NULL, NULL, 0, 1601, 3, 0, NOW(), NOW()),
(17, 'vo.status.menu_license', NULL, 0, '/manager/license', 'icongailan', 2, 'manager/agent/licenseExpired', NULL, 0, 1, 6, 0, NOW(), NOW()),
(18, 'vo.status.menu_first_level_log', NULL, 0, '/manager/log', 'iconlog', 2, 'manager/log/index', NULL, 0, 1, 7, 0, NOW(), NOW()),
(19, 'vo.status.menu_personal_center', NULL, 0, '/manager/personal', 'iconuser', 2, 'common/personal/index', NULL, 0, 1, 8, 0, NOW(), NOW()),
(21, 'vo.status.menu_dashboard', NULL, 0, '/develop/dashboard', 'icondashboard', 2, 'develop/dashboard/index', NULL, 0, 2, 1, 0, NOW(), NOW()),
(22, 'vo.status.menu_library', NULL, 0, '/develop/library', 'iconlibrary', 2, 'Layout', '/develop/library/component', 0, 2, 2, 0, NOW(), NOW()),
(2201, 'vo.status.menu_component', NULL, 0, '/develop/library/component', '', 3, 'develop/library/component', NULL, 1, 22, 1, 0, NOW(), NOW()),
(220101, 'upload', 'upload', 1, NULL, NULL, 4, NULL, NULL, 0, 2201, 1, 0, NOW(), NOW()),
(220102, 'del', 'del', 1, NULL, NULL, 4, NULL, NULL, 0, 2201, 2, 0, NOW(), NOW()),
(220103, 'export', 'export', 1, NULL, NULL, 4, NULL, NULL, 0, 2201, 3, 0, NOW(), NOW()),
(2202, 'vo.status.menu_import', NULL, 0, '/develop/library/import', '', 3, 'develop/library/import', NULL, 1, 22, 2, 0, NOW(), NOW()),
(220201, 'import', 'import', 1, NULL, NULL, 4, NULL, NULL, 0, 2202, 1, 0, NOW(), NOW()),
(23, 'vo.status.menu_process', NULL, 0, '/develop/process', 'iconprocess', 2, 'develop/process/index', NULL, 1, 2, 3, 0, NOW(), NOW()),
(2301, 'add', 'add', 1, NULL, NULL, 3, NULL, NULL, 0, 23, 1, 0, NOW(), NOW()),
(2302, 'edit', 'edit', 1, NULL, NULL, 3, NULL, NULL, 0, 23, 2, 0, NOW(), NOW()),
(2303, 'del', 'del', 1, NULL, NULL, 3, NULL, NULL, 0, 23, 3, 0, NOW(), NOW()),
(2304, 'release', 'release', 1, NULL, NULL, 3, NULL, NULL, 0, 23, 4, 0, NOW(), NOW()),
(29, 'vo.status.menu_personal_center', NULL, 0, '/develop/personal', 'iconuser', 2, 'common/personal/index', NULL, 0, 2, 9, 0, NOW(), NOW()),
(31, 'vo.status.menu_dashboard', NULL, 0, '/owner/dashboard', 'icondashboard', 2, 'owner/dashboard/index', NULL, 0, 3, 1, 0, NOW(), NOW()),
(32, 'vo.status.menu_process', NULL, 0, '/owner/process', 'iconprocess', 2, 'owner/process/index', NULL, 1, 3, 2, 0, NOW(), NOW()),
(3201, 'run', 'run', 1, NULL, NULL, 3, NULL, NULL, 0, 32, 1, 0, NOW(), NOW()),
(3202, 'stop', 'stop', 1, NULL, NULL, 3, NULL, NULL, 0, 32, 2, 0, NOW(), NOW()),
(3203, 'config', 'config', 1, NULL, NULL, 3, NULL, NULL, 0, 32, 3, 0, NOW(), NOW()),
(33, 'vo.status.menu_schedule', NULL, 0, '/owner/schedule', 'iconschedule', 2, 'owner/schedule/index', NULL, 1, 3, 3, 0, NOW(), NOW()),
(3301, 'add', 'add', 1, NULL, NULL, 3, NULL, NULL, 0, 33, 1, 0, NOW(), NOW()),
(3302, 'edit', 'edit', 1, NULL, NULL, 3, NULL, NULL, 0, 33, 2, 0, NOW(), NOW()),
(3303, 'del', 'del', 1, NULL, NULL, 3, NULL, NULL, 0, 33, 3, 0, NOW(), NOW()),
(3304, 'enable', 'enable', 1, NULL, NULL, 3, NULL, NULL, 0, 33, 4, 0, NOW(), NOW()),
(3305, 'disable', 'disable', 1, NULL, NULL, 3, NULL, NULL, 0, 33, 5, 0, NOW(), NOW()),
(39, 'vo.status.menu_personal_center', NULL, 0, '/owner/personal', 'iconuser', 2, 'common/personal/index', NULL, 0, 3, 9, 0, NOW(), NOW()),
(41, 'vo.status.menu_dashboard', NULL, 0, '/apply/dashboard', 'icondashboard', 2, 'apply/dashboard/index', NULL, 0, 4, 1, 0, NOW(), NOW()),
(42, 'vo.status.menu_process', NULL, 0, '/apply/process', 'iconprocess', 2, 'apply/process/index', NULL, 1, 4, 2, 0, NOW(), NOW()),
(4201, 'run', 'run', 1, NULL, NULL, 3, NULL, NULL, 0, 42, 1, 0, NOW(), NOW()),
(4202, 'stop', 'stop', 1, NULL, NULL, 3, NULL, NULL, 0, 42, 2, 0, NOW(), NOW()),
(49, 'vo.status.menu_personal_center', NULL, 0, '/apply/personal', 'iconuser', 2, 'common/personal/index', NULL, 0, 4, 9, 0, NOW(), NOW());

INSERT IGNORE INTO t_role (ID, ROLE_NAME, DESCRIPTION, CREATE_TIME, MODIFY_TIME, TENANT_ID) VALUES
(0, 'admin', 'Super administrator', NOW(), NOW(), 'default');

INSERT IGNORE INTO t_role_menu_ref (ID, ROLE_ID, MENU_ID, IS_MAIN_PAGE, CREATE_TIME, MODIFY_TIME, TENANT_ID) VALUES
(1, 0, 1, 1, NOW(), NOW(), 'default'),
(2, 0, 11, 1, NOW(), NOW(), 'default'),
(3, 0, 13, 0, NOW(), NOW(), 'default'),
(4, 0, 14, 0, NOW(), NOW(), 'default'),
(5, 0, 15, 0, NOW(), NOW(), 'default'),
(6, 0, 16, 0, NOW(), NOW(), 'default'),
(7, 0, 17, 0, NOW(), NOW(), 'default'),
(8, 0, 18, 0, NOW(), NOW(), 'default'),
(9, 0, 19, 0, NOW(), NOW(), 'default'),
(10, 0, 1301, 0, NOW(), NOW(), 'default'),
(11, 0, 1302, 0, NOW(), NOW(), 'default'),
(12, 0, 1401, 0, NOW(), NOW(), 'default'),
(13, 0, 1501, 0, NOW(), NOW(), 'default'),
(14, 0, 1502, 0, NOW(), NOW(), 'default'),
(15, 0, 1503, 0, NOW(), NOW(), 'default'),
(16, 0, 1504, 0, NOW(), NOW(), 'default'),
(17, 0, 1505, 0, NOW(), NOW(), 'default'),
(18, 0, 1601, 0, NOW(), NOW(), 'default'),
(19, 0, 130101, 0, NOW(), NOW(), 'default'),
(20, 0, 130102, 0, NOW(), NOW(), 'default'),
(21, 0, 130103, 0, NOW(), NOW(), 'default'),
(22, 0, 130104, 0, NOW(), NOW(), 'default'),
(23, 0, 130105, 0, NOW(), NOW(), 'default'),
(24, 0, 130106, 0, NOW(), NOW(), 'default'),
(25, 0, 130201, 0, NOW(), NOW(), 'default'),
(26, 0, 130202, 0, NOW(), NOW(), 'default'),
(27, 0, 140101, 0, NOW(), NOW(), 'default'),
(28, 0, 140102, 0, NOW(), NOW(), 'default'),
(29, 0, 140103, 0, NOW(), NOW(), 'default'),
(30, 0, 140104, 0, NOW(), NOW(), 'default'),
(31, 0, 150101, 0, NOW(), NOW(), 'default'),
(32, 0, 150102, 0, NOW(), NOW(), 'default'),
(33, 0, 150103, 0, NOW(), NOW(), 'default'),
(34, 0, 150104, 0, NOW(), NOW(), 'default'),
(35, 0, 150105, 0, NOW(), NOW(), 'default'),
(36, 0, 150106, 0, NOW(), NOW(), 'default'),
(37, 0, 150107, 0, NOW(), NOW(), 'default'),
(38, 0, 150201, 0, NOW(), NOW(), 'default'),
(39, 0, 150202, 0, NOW(), NOW(), 'default'),
(40, 0, 150203, 0, NOW(), NOW(), 'default'),
(41, 0, 150204, 0, NOW(), NOW(), 'default'),
(42, 0, 150205, 0, NOW(), NOW(), 'default'),
(43, 0, 150206, 0, NOW(), NOW(), 'default'),
(44, 0, 150301, 0, NOW(), NOW(), 'default'),
(45, 0, 150302, 0, NOW(), NOW(), 'default'),
(46, 0, 150303, 0, NOW(), NOW(), 'default'),
(47, 0, 150304, 0, NOW(), NOW(), 'default'),
(48, 0, 150501, 0, NOW(), NOW(), 'default'),
(49, 0, 150502, 0, NOW(), NOW(), 'default'),
(50, 0, 150503, 0, NOW(), NOW(), 'default'),
(51, 0, 160101, 0, NOW(), NOW(), 'default'),
(52, 0, 160102, 0, NOW(), NOW(), 'default'),
(53, 0, 160103, 0, NOW(), NOW(), 'default');

-- the role that AD users get (AdConfigServiceImpl), with the identities a new tenant's has (sql/dml.ini)
INSERT INTO t_role (ROLE_NAME, DESCRIPTION, CREATE_TIME, MODIFY_TIME, TENANT_ID)
SELECT 'devAndApp', 'Developer and process user', NOW(), NOW(), 'default' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM t_role WHERE ROLE_NAME = 'devAndApp' AND TENANT_ID = 'default');
INSERT INTO t_role_menu_ref (ROLE_ID, MENU_ID, IS_MAIN_PAGE, CREATE_TIME, MODIFY_TIME, TENANT_ID)
SELECT r.ID, m.MENU_ID, m.MENU_ID = 2, NOW(), NOW(), 'default' FROM t_role r JOIN (SELECT 2 AS MENU_ID UNION ALL SELECT 4) m
WHERE r.ROLE_NAME = 'devAndApp' AND r.TENANT_ID = 'default' AND NOT EXISTS (SELECT 1 FROM t_role_menu_ref f WHERE f.ROLE_ID = r.ID);

INSERT IGNORE INTO t_org_def (ID, ORG_CODE, ORG_NAME, CUR_CODE, CUR_NAME, CUR_PARENT_ID, PARENT_ORG_ID, ORG_POS, ORG_SOURCE, DESCRIPTION, CREATE_TIME, MODIFY_TIME, TENANT_ID) VALUES
(1, '-HQ-', '-Headquarters-', '-HQ-', 'Headquarters', '1', 0, 0, 'sys', 'Root department', NOW(), NOW(), 'default');

INSERT IGNORE INTO t_user (ID, USER_NAME, USER_PASSWORD, USER_ALIAS, ROLE_ID, ORG_CODE, IS_NEED_MODIFY_PWD, STATUS, PWD_MODIFY_DATE, USER_SOURCE, LOGIN_FAILURE_TIMES, HAND_LOCK, AD_LOCK, IS_HAND_STUDIO_AUTH, IS_HAND_ASST_AUTH, CREATE_TIME, MODIFY_TIME, TENANT_ID) VALUES
(1, 'admin', '0e7517141fb53f21ee439b355b5a1d0a', 'Administrator', 0, '-HQ-', 1, 0, NOW(), 'sys', 0, 0, 0, 0, 0, NOW(), NOW(), 'default');

-- password rules: pwdComplexLevel names the row (low/middle/high) whose VAL_STR is the pattern a new password must match
INSERT IGNORE INTO sys_config (ID, CONF_KEY, CONF_NAME, CONF_MODEL, CONF_DESC, VAL_STR, VAL_INT, VAL_BOOLEAN, CREATE_TIME, MODIFY_TIME) VALUES
(201, 'pwdComplexLevel', 'Password complexity level', 'pwd', 'low / middle / high', 'middle', NULL, NULL, NOW(), NOW()),
(202, 'low', 'Low complexity', 'pwd', '8 to 32 characters', '^.{8,32}$', NULL, NULL, NOW(), NOW()),
(203, 'middle', 'Middle complexity', 'pwd', 'letters and digits, 8 to 32 characters', '^(?=.*[0-9])(?=.*[A-Za-z]).{8,32}$', NULL, NULL, NOW(), NOW()),
(204, 'high', 'High complexity', 'pwd', 'upper and lower case letters, digits and others, 8 to 32 characters', '^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^0-9A-Za-z]).{8,32}$', NULL, NULL, NOW(), NOW()),
(205, 'pwdIsMustUpdate', 'New users change the password at first sign-in', 'pwd', NULL, NULL, NULL, 1, NOW(), NOW()),
(206, 'pwdChangeFirstLogin', 'Change the password after a reset', 'pwd', NULL, NULL, NULL, 1, NOW(), NOW()),
(207, 'pwdAutoUnlock', 'Days before a locked user is unlocked (0: at once)', 'pwd', NULL, NULL, 1, NULL, NOW(), NOW()),
(208, 'pwdExpiryDays', 'Days a password is valid (0: always)', 'pwd', NULL, NULL, 90, NULL, NOW(), NOW()),
(101, 'adAlertSucc', 'vo.status.alertAdSyncSuccess', 'adAlert', NULL, NULL, NULL, 0, NOW(), NOW()),
(102, 'adAlertFail', 'vo.status.alertAdSyncFailed', 'adAlert', NULL, NULL, NULL, 1, NOW(), NOW()),
(103, 'dataAlertSucc', 'vo.status.alertDataClearSuccess', 'dataAlert', NULL, NULL, NULL, 0, NOW(), NOW()),
(104, 'dataAlertFail', 'vo.status.alertDataClearFailed', 'dataAlert', NULL, NULL, NULL, 1, NOW(), NOW()),
(105, 'agentAlertOffLine', 'vo.status.alertAgentOffLine', 'agentAlert', NULL, NULL, NULL, 1, NOW(), NOW());

SET SESSION sql_mode = @SAUTH_OLD_SQL_MODE;

-- Script API (OCR): the OCR server the /ocr/config calls post to (stubs/ocr stands in for it)
INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_STR, CREATE_TIME, MODIFY_TIME) VALUES
  ('ocrAddress', 'OCR server address', 'ocr', 'http://127.0.0.1:8197/ocr', NOW(), NOW());

-- Share files and upload checks: executable content types refused in uploads (QueryFileTypeConfTask loads them to Redis).
INSERT IGNORE INTO t_file_real_type (FILE_TYPE, FILE_CONTENT_TYPE, TENANT_ID) VALUES
  ('exe', 'application/x-msdownload', 'default'),
  ('dll', 'application/x-msdownload', 'default'),
  ('sh', 'application/x-sh', 'default'),
  ('bat', 'application/x-bat', 'default'),
  ('elf', 'application/x-elf', 'default'),
  ('class', 'application/java-vm', 'default');

-- System: the notification types (t_alerts_type; ALERT_NAME is the i18n key the code compares, DEFAULT_ALERT marks the
-- ones every user may receive; 9 is the licence notification, HookAlertsConf.LIC_EXPIRED_DAYS).
INSERT IGNORE INTO t_alerts_type (ID, ALERT_NAME, CONT_MANAGER, CONT_DEVELOPER, CONT_OWNER, CONT_APPLY, DEFAULT_ALERT, TENANT_ID, CREATE_TIME, MODIFY_TIME) VALUES
(1, 'alertProcessStatusUpdate', 0, 1, 1, 0, 1, 'default', NOW(), NOW()),
(2, 'alertVersionStatusUpdate', 0, 1, 1, 0, 1, 'default', NOW(), NOW()),
(3, 'alertRunFailed', 0, 0, 1, 1, 1, 'default', NOW(), NOW()),
(4, 'alertRunSuccess', 0, 0, 1, 1, 1, 'default', NOW(), NOW()),
(5, 'alertSchedulingFailed', 0, 0, 1, 1, 1, 'default', NOW(), NOW()),
(6, 'alertManualOperationFailed', 0, 0, 1, 1, 1, 'default', NOW(), NOW()),
(7, 'alertManualRunSuccess', 0, 0, 1, 1, 1, 'default', NOW(), NOW()),
(8, 'alertAgentOffLine', 1, 0, 0, 0, 0, 'default', NOW(), NOW()),
(9, 'licenseExceptionNotification', 1, 0, 0, 0, 0, 'default', NOW(), NOW()),
(10, 'alertAdSyncSuccess', 1, 0, 0, 0, 0, 'default', NOW(), NOW()),
(11, 'alertAdSyncFailed', 1, 0, 0, 0, 0, 'default', NOW(), NOW()),
(12, 'alertDataClearSuccess', 1, 0, 0, 0, 0, 'default', NOW(), NOW()),
(13, 'alertDataClearFailed', 1, 0, 0, 0, 0, 'default', NOW(), NOW());

-- Tenants: the platform's address that a new tenant's built-in connector gets (RpaJobMapper.selectUrl).
INSERT IGNORE INTO sys_config (CONF_KEY, CONF_NAME, CONF_MODEL, VAL_STR, CREATE_TIME, MODIFY_TIME) VALUES
  ('platformUrl', 'Address of the platform', 'tenant', 'http://127.0.0.1:8080', NOW(), NOW());

-- System: the licence notification switches (model licExc; AlertTypeServiceImpl.saveLicConf writes them by ID 13 and 14):
-- licence exception notifications on, expiry reminder 30 days before.
INSERT IGNORE INTO sys_config (ID, CONF_KEY, CONF_NAME, CONF_MODEL, CONF_DESC, VAL_STR, VAL_INT, VAL_BOOLEAN, CREATE_TIME, MODIFY_TIME) VALUES
(13, 'excAlerts', 'vo.status.licenseExceptionNotification', 'licExc', NULL, NULL, NULL, 1, NOW(), NOW()),
(14, 'expiryDays', 'vo.status.License_expiration_reminder_days', 'licExc', NULL, NULL, 30, NULL, NOW(), NOW());
