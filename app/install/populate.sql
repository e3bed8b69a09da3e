/* Seed rows of a new ipass database (version 304). Read by PopulateDB: the text is split at each semicolon. Log type names, descriptions and subjects are msg.properties keys. */
INSERT INTO levels (level_id, name) VALUES (1, 'Administrator');
ALTER SEQUENCE levels_seq RESTART WITH 2;
INSERT INTO functions (function_id, name, description) VALUES (2, 'acess_usuarios', 'User access');
INSERT INTO functions (function_id, name, description) VALUES (29, 'fer_rel_visitas', U&'Ferramenta Relat\00F3rio de Visitas');
ALTER SEQUENCE functions_seq RESTART WITH 30;
INSERT INTO functions_levels (function_id, level_id) VALUES (2, 1);
INSERT INTO functions_levels (function_id, level_id) VALUES (29, 1);
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (3, 'ipass.log.details.access.valid', 'ipass.log.access.valid', 'ipass.log.access.valid', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (51, 'ipass.log.details.prox.blocked.user', 'ipass.log.prox.blocked.user', 'ipass.log.prox.blocked.user', 2, 3, '-4702915');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (54, 'ipass.log.details.access.valid.54', 'ipass.log.access.valid.54', 'ipass.log.access.valid.54', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (55, 'ipass.log.details.access.valid.55', 'ipass.log.access.valid.55', 'ipass.log.access.valid.55', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (56, 'ipass.log.details.access.valid.56', 'ipass.log.access.valid.56', 'ipass.log.access.valid.56', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (57, 'ipass.log.details.access.valid.57', 'ipass.log.access.valid.57', 'ipass.log.access.valid.57', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (96, 'ipass.log.details.event.96', 'ipass.log.event.96', 'ipass.log.event.96', 2, 0, '-1086464');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (102, 'ipass.log.details.access.valid.102', 'ipass.log.access.valid.102', 'ipass.log.access.valid.102', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (104, 'ipass.log.details.access.valid.104', 'ipass.log.access.valid.104', 'ipass.log.access.valid.104', 1, 0, '-13730510');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (130, 'ipass.log.details.switch.door', 'ipass.log.switch.door', 'ipass.log.switch.door', 1, 0, '-15374912');
INSERT INTO types (type_id, name, description, subject, severity, model, color) VALUES (500, 'ipass.log.details.controller.disconnected', 'ipass.log.controller.disconnected', 'ipass.log.controller.disconnected', 3, 0, '-65536');
INSERT INTO operators (operator_id, user_name, password, description, email, cpf, name, level_id) VALUES (1, 'admin', 'YWRtaW4=', 'Administrator', 'admin@admin.com', NULL, 'Administrator', 1);
ALTER SEQUENCE operators_seq RESTART WITH 2;
INSERT INTO operators_types (operator_id, type_id) VALUES (1, 3), (1, 51), (1, 54), (1, 55), (1, 56), (1, 57), (1, 96), (1, 102), (1, 104), (1, 130), (1, 500);
INSERT INTO timezones (timezone_id, name, code, holiday, sunday_start, monday_start, tuesday_start, wednesday_start, thursday_start, friday_start, saturday_start, sunday_end, monday_end, tuesday_end, wednesday_end, thursday_end, friday_end, saturday_end, parent_code)
    VALUES (1, 'Free access', 0, true, 0, 0, 0, 0, 0, 0, 0, 1439, 1439, 1439, 1439, 1439, 1439, 1439, NULL);
ALTER SEQUENCE timezones_seq RESTART WITH 2;
INSERT INTO hierarchies VALUES (99999, 'Hierarquia Livre', false);
