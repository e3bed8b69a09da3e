/* ipass schema at DB version 304 (3.4). Read by CreateTables: the text is split at each semicolon. */
CREATE SEQUENCE version START 304;
CREATE SEQUENCE alarms_seq;
CREATE SEQUENCE blacklist_seq;
CREATE SEQUENCE cards_seq;
CREATE SEQUENCE controls_seq;
CREATE SEQUENCE controllers_seq;
CREATE SEQUENCE doors_seq;
CREATE SEQUENCE expressions_seq;
CREATE SEQUENCE fingerprints_seq;
CREATE SEQUENCE functions_seq;
CREATE SEQUENCE groups_seq;
CREATE SEQUENCE hierarchies_seq;
CREATE SEQUENCE holidays_seq;
CREATE SEQUENCE levels_seq;
CREATE SEQUENCE logs_seq;
CREATE SEQUENCE online_monitoring_seq;
CREATE SEQUENCE operators_seq;
CREATE SEQUENCE rules_seq;
CREATE SEQUENCE timezones_seq;
CREATE SEQUENCE users_seq;
CREATE SEQUENCE users_photos_seq;
CREATE SEQUENCE vehicles_seq;
CREATE SEQUENCE vehicles_photos_seq;
CREATE SEQUENCE visits_seq;
CREATE TABLE levels (
    level_id      integer      NOT NULL DEFAULT nextval('levels_seq'),
    name          varchar(100),
    CONSTRAINT pk_levels PRIMARY KEY (level_id),
    CONSTRAINT uq_levels_name UNIQUE (name)
  );
CREATE TABLE functions (
    function_id   integer      NOT NULL DEFAULT nextval('functions_seq'),
    name          varchar(100),
    description   varchar(255),
    CONSTRAINT pk_functions PRIMARY KEY (function_id)
  );
CREATE TABLE functions_levels (
    function_id   integer NOT NULL,
    level_id      integer NOT NULL,
    CONSTRAINT pk_functions_levels PRIMARY KEY (function_id, level_id),
    CONSTRAINT fk_functions_levels_functions FOREIGN KEY (function_id) REFERENCES functions (function_id) ON DELETE CASCADE,
    CONSTRAINT fk_functions_levels_levels FOREIGN KEY (level_id) REFERENCES levels (level_id) ON DELETE CASCADE
  );
CREATE TABLE types (
    type_id       integer      NOT NULL,
    name          varchar(255),
    description   varchar(255),
    subject       varchar(255),
    severity      integer,
    model         integer,
    color         varchar(20),
    CONSTRAINT pk_types PRIMARY KEY (type_id)
  );
CREATE TABLE operators (
    operator_id   integer      NOT NULL DEFAULT nextval('operators_seq'),
    user_name     varchar(50)  NOT NULL,
    password      varchar(255),
    description   varchar(255),
    email         varchar(100),
    cpf           varchar(20),
    name          varchar(100),
    level_id      integer,
    CONSTRAINT pk_operators PRIMARY KEY (operator_id),
    CONSTRAINT uq_operators_user_name UNIQUE (user_name),
    CONSTRAINT uq_operators_cpf UNIQUE (cpf),
    CONSTRAINT uq_operators_email UNIQUE (email),
    CONSTRAINT fk_operators_levels FOREIGN KEY (level_id) REFERENCES levels (level_id)
  );
CREATE TABLE operators_functions (
    operator_id   integer NOT NULL,
    function_id   integer NOT NULL,
    CONSTRAINT pk_operators_functions PRIMARY KEY (operator_id, function_id),
    CONSTRAINT fk_operators_functions_operators FOREIGN KEY (operator_id) REFERENCES operators (operator_id) ON DELETE CASCADE,
    CONSTRAINT fk_operators_functions_functions FOREIGN KEY (function_id) REFERENCES functions (function_id) ON DELETE CASCADE
  );
CREATE TABLE operators_types (
    operator_id   integer NOT NULL,
    type_id       integer NOT NULL,
    CONSTRAINT pk_operators_types PRIMARY KEY (operator_id, type_id),
    CONSTRAINT fk_operators_types_operators FOREIGN KEY (operator_id) REFERENCES operators (operator_id) ON DELETE CASCADE,
    CONSTRAINT fk_operators_types_types FOREIGN KEY (type_id) REFERENCES types (type_id) ON DELETE CASCADE
  );
CREATE TABLE alarms (
    alarm_id      integer   NOT NULL DEFAULT nextval('alarms_seq'),
    operator_id   integer   NOT NULL,
    date_begin    timestamp,
    date_end      timestamp,
    time_repeat   integer,
    message       varchar(1000),
    CONSTRAINT pk_alarms PRIMARY KEY (alarm_id),
    CONSTRAINT fk_alarms_operators FOREIGN KEY (operator_id) REFERENCES operators (operator_id) ON DELETE CASCADE
  );
CREATE TABLE timezones (
    timezone_id     integer      NOT NULL DEFAULT nextval('timezones_seq'),
    name            varchar(100),
    code            integer,
    holiday         boolean      NOT NULL DEFAULT false,
    sunday_start    integer,
    monday_start    integer,
    tuesday_start   integer,
    wednesday_start integer,
    thursday_start  integer,
    friday_start    integer,
    saturday_start  integer,
    sunday_end      integer,
    monday_end      integer,
    tuesday_end     integer,
    wednesday_end   integer,
    thursday_end    integer,
    friday_end      integer,
    saturday_end    integer,
    parent_code     integer,
    CONSTRAINT pk_timezones PRIMARY KEY (timezone_id),
    CONSTRAINT uq_timezones_name UNIQUE (name)
  );
CREATE TABLE holidays (
    holiday_id    integer NOT NULL DEFAULT nextval('holidays_seq'),
    day           integer,
    month         integer,
    CONSTRAINT pk_holidays PRIMARY KEY (holiday_id)
  );
CREATE TABLE controllers (
    controller_id     integer      NOT NULL DEFAULT nextval('controllers_seq'),
    name              varchar(100),
    ip                varchar(50),
    version_firmware  varchar(20),
    version_hardware  varchar(20),
    description       varchar(255),
    model             integer,
    dns               varchar(255),
    mode              integer,
    controller_type   integer,
    ip_port           integer,
    use_passback      boolean,
    number_controller integer,
    reader            boolean,
    CONSTRAINT pk_controllers PRIMARY KEY (controller_id),
    CONSTRAINT uq_controllers_ip UNIQUE (ip),
    CONSTRAINT uq_controllers_number_controller UNIQUE (number_controller)
  );
CREATE TABLE doors (
    door_id       integer NOT NULL DEFAULT nextval('doors_seq'),
    controller_id integer NOT NULL,
    name          varchar(100),
    address       integer,
    CONSTRAINT pk_doors PRIMARY KEY (door_id),
    CONSTRAINT fk_doors_controllers FOREIGN KEY (controller_id) REFERENCES controllers (controller_id) ON DELETE CASCADE
  );
CREATE TABLE operators_controllers (
    operator_id   integer NOT NULL,
    controller_id integer NOT NULL,
    CONSTRAINT pk_operators_controllers PRIMARY KEY (operator_id, controller_id),
    CONSTRAINT fk_operators_controllers_operators FOREIGN KEY (operator_id) REFERENCES operators (operator_id) ON DELETE CASCADE,
    CONSTRAINT fk_operators_controllers_controllers FOREIGN KEY (controller_id) REFERENCES controllers (controller_id) ON DELETE CASCADE
  );
CREATE TABLE hierarchies (
    hierarchy_id  integer      NOT NULL DEFAULT nextval('hierarchies_seq'),
    name          varchar(100),
    custom        boolean      NOT NULL DEFAULT false,
    CONSTRAINT pk_hierarchies PRIMARY KEY (hierarchy_id),
    CONSTRAINT uq_hierarchies_name UNIQUE (name)
  );
CREATE TABLE hierarchies_controllers (
    hierarchy_id  integer NOT NULL,
    controller_id integer NOT NULL,
    time_zone_id  integer NOT NULL,
    access_door   bytea,
    CONSTRAINT pk_hierarchies_controllers PRIMARY KEY (hierarchy_id, controller_id, time_zone_id),
    CONSTRAINT fk_hierarchies_controllers_hierarchies FOREIGN KEY (hierarchy_id) REFERENCES hierarchies (hierarchy_id) ON DELETE CASCADE,
    CONSTRAINT fk_hierarchies_controllers_controllers FOREIGN KEY (controller_id) REFERENCES controllers (controller_id) ON DELETE CASCADE,
    CONSTRAINT fk_hierarchies_controllers_timezones FOREIGN KEY (time_zone_id) REFERENCES timezones (timezone_id)
  );
CREATE TABLE groups (
    group_id      integer      NOT NULL DEFAULT nextval('groups_seq'),
    name          varchar(100),
    description   varchar(255),
    parent_id     integer,
    CONSTRAINT pk_groups PRIMARY KEY (group_id),
    CONSTRAINT uq_groups_name UNIQUE (name),
    CONSTRAINT fk_groups_groups FOREIGN KEY (parent_id) REFERENCES groups (group_id)
  );
CREATE TABLE users (
    user_id            integer      NOT NULL DEFAULT nextval('users_seq'),
    hierarchie_id      integer,
    user_number        integer,
    name               varchar(100),
    cpf                varchar(20),
    tel                varchar(30),
    type               varchar(30),
    password           integer,
    access_mode_fp     integer,
    access_mode_mifare integer,
    access_mode_rfid   integer,
    passback           boolean,
    preview_start      timestamp,
    preview_end        timestamp,
    address            varchar(255),
    description        varchar(255),
    CONSTRAINT pk_users PRIMARY KEY (user_id),
    CONSTRAINT uq_users_cpf UNIQUE (cpf),
    CONSTRAINT uq_users_user_number UNIQUE (user_number),
    CONSTRAINT fk_users_hierarchies FOREIGN KEY (hierarchie_id) REFERENCES hierarchies (hierarchy_id)
  );
CREATE TABLE users_groups (
    user_id       integer NOT NULL,
    group_id      integer NOT NULL,
    CONSTRAINT pk_users_groups PRIMARY KEY (user_id, group_id),
    CONSTRAINT fk_users_groups_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE,
    CONSTRAINT fk_users_groups_groups FOREIGN KEY (group_id) REFERENCES groups (group_id)
  );
CREATE TABLE users_photos (
    user_photo_id integer NOT NULL DEFAULT nextval('users_photos_seq'),
    user_id       integer NOT NULL,
    photo         bytea,
    CONSTRAINT pk_users_photos PRIMARY KEY (user_photo_id),
    CONSTRAINT fk_users_photos_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE cards (
    card_id       integer     NOT NULL DEFAULT nextval('cards_seq'),
    user_id       integer,
    tag_id        varchar(32),
    type_card     varchar(10),
    user_number   integer,
    access_mode   integer,
    first         boolean,
    validate      timestamp,
    CONSTRAINT pk_cards PRIMARY KEY (card_id),
    CONSTRAINT uq_cards_tag_id UNIQUE (tag_id),
    CONSTRAINT uq_card_type_user UNIQUE (user_id, type_card),
    CONSTRAINT fk_cards_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE controls (
    control_id    integer     NOT NULL DEFAULT nextval('controls_seq'),
    user_id       integer,
    serial        varchar(32),
    user_number   integer,
    access_mode   integer,
    first         boolean,
    CONSTRAINT pk_controls PRIMARY KEY (control_id),
    CONSTRAINT uq_controls_serial UNIQUE (serial),
    CONSTRAINT uq_controls_user_number UNIQUE (user_number),
    CONSTRAINT fk_controls_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE fingerprints (
    fingerprint_id integer NOT NULL DEFAULT nextval('fingerprints_seq'),
    user_id        integer NOT NULL,
    address        integer,
    template       bytea,
    panic          boolean,
    CONSTRAINT pk_fingerprints PRIMARY KEY (fingerprint_id),
    CONSTRAINT fk_fingerprints_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE users_controllers (
    controller_id integer NOT NULL,
    user_number   integer NOT NULL,
    user_id       integer,
    timezone_id   integer,
    access_door   bytea,
    card_id       integer,
    control_id    integer,
    password      integer,
    CONSTRAINT pk_users_controllers PRIMARY KEY (controller_id, user_number),
    CONSTRAINT fk_users_controllers_controllers FOREIGN KEY (controller_id) REFERENCES controllers (controller_id) ON DELETE CASCADE,
    CONSTRAINT fk_users_controllers_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE blacklist (
    blacklist_id  integer NOT NULL DEFAULT nextval('blacklist_seq'),
    user_id       integer NOT NULL,
    description   varchar(255),
    CONSTRAINT pk_blacklist PRIMARY KEY (blacklist_id),
    CONSTRAINT fk_blacklist_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE vehicles (
    vehicle_id    integer     NOT NULL DEFAULT nextval('vehicles_seq'),
    user_id       integer,
    number_plate  varchar(20),
    color         varchar(50),
    model         varchar(50),
    brand         varchar(50),
    card_id       integer,
    control_id    integer,
    CONSTRAINT pk_vehicles PRIMARY KEY (vehicle_id),
    CONSTRAINT uq_vehicles_number_plate UNIQUE (number_plate)
  );
CREATE TABLE vehicles_groups (
    vehicle_id    integer NOT NULL,
    group_id      integer NOT NULL,
    CONSTRAINT pk_vehicles_groups PRIMARY KEY (vehicle_id, group_id),
    CONSTRAINT fk_vehicles_groups_vehicles FOREIGN KEY (vehicle_id) REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,
    CONSTRAINT fk_vehicles_groups_groups FOREIGN KEY (group_id) REFERENCES groups (group_id) ON DELETE CASCADE
  );
CREATE TABLE vehicles_photos (
    vehicle_photo_id integer NOT NULL DEFAULT nextval('vehicles_photos_seq'),
    vehicle_id       integer NOT NULL,
    photo            bytea,
    CONSTRAINT pk_vehicles_photos PRIMARY KEY (vehicle_photo_id),
    CONSTRAINT fk_vehicles_photos_vehicles FOREIGN KEY (vehicle_id) REFERENCES vehicles (vehicle_id) ON DELETE CASCADE
  );
CREATE TABLE visits (
    visit_id      integer NOT NULL DEFAULT nextval('visits_seq'),
    description   varchar(255),
    company       varchar(100),
    status        integer,
    real_start    timestamp,
    real_end      timestamp,
    CONSTRAINT pk_visits PRIMARY KEY (visit_id)
  );
CREATE TABLE users_removed (
    user_id       integer NOT NULL,
    name          varchar(100),
    cpf           varchar(20),
    CONSTRAINT pk_users_removed PRIMARY KEY (user_id)
  );
CREATE TABLE users_visits (
    visit_id               integer NOT NULL,
    user_id                integer,
    responsable_id         integer,
    user_removed_id        integer,
    responsable_removed_id integer,
    CONSTRAINT pk_users_visits PRIMARY KEY (visit_id),
    CONSTRAINT fk_users_visits_visits FOREIGN KEY (visit_id) REFERENCES visits (visit_id) ON DELETE CASCADE,
    CONSTRAINT fk_users_visits_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE SET NULL,
    CONSTRAINT fk_users_visits_responsable FOREIGN KEY (responsable_id) REFERENCES users (user_id) ON DELETE SET NULL,
    CONSTRAINT fk_users_visits_users_removed FOREIGN KEY (user_removed_id) REFERENCES users_removed (user_id),
    CONSTRAINT fk_users_visits_responsable_removed FOREIGN KEY (responsable_removed_id) REFERENCES users_removed (user_id)
  );
CREATE TABLE logs (
    log_id        integer   NOT NULL DEFAULT nextval('logs_seq'),
    log_date      timestamp,
    type_id       integer,
    controller_id integer,
    user_id       integer,
    doors         bytea,
    model         integer,
    tag_serial    bigint,
    control_info  bytea,
    v_low         boolean,
    CONSTRAINT pk_logs PRIMARY KEY (log_id)
  );
CREATE INDEX idx_logs_log_date ON logs (log_date);
CREATE TABLE expressions (
    expression_id integer NOT NULL DEFAULT nextval('expressions_seq'),
    type          integer,
    CONSTRAINT pk_expressions PRIMARY KEY (expression_id)
  );
CREATE TABLE rules (
    rule_id       integer NOT NULL DEFAULT nextval('rules_seq'),
    expression_id integer NOT NULL,
    email_enabled boolean,
    sigma_enabled boolean,
    rule_enabled  boolean,
    way           integer,
    CONSTRAINT pk_rules PRIMARY KEY (rule_id),
    CONSTRAINT fk_rules_expressions FOREIGN KEY (expression_id) REFERENCES expressions (expression_id) ON DELETE CASCADE
  );
CREATE TABLE doors_rules (
    rule_id       integer NOT NULL,
    door_id       integer NOT NULL,
    CONSTRAINT pk_doors_rules PRIMARY KEY (rule_id, door_id),
    CONSTRAINT fk_doors_rules_rules FOREIGN KEY (rule_id) REFERENCES rules (rule_id) ON DELETE CASCADE,
    CONSTRAINT fk_doors_rules_doors FOREIGN KEY (door_id) REFERENCES doors (door_id) ON DELETE CASCADE
  );
CREATE TABLE groups_rules (
    rule_id       integer NOT NULL,
    group_id      integer NOT NULL,
    CONSTRAINT pk_groups_rules PRIMARY KEY (rule_id, group_id),
    CONSTRAINT fk_groups_rules_rules FOREIGN KEY (rule_id) REFERENCES rules (rule_id) ON DELETE CASCADE,
    CONSTRAINT fk_groups_rules_groups FOREIGN KEY (group_id) REFERENCES groups (group_id) ON DELETE CASCADE
  );
CREATE TABLE vehicles_rules (
    rule_id       integer NOT NULL,
    vehicle_id    integer NOT NULL,
    CONSTRAINT pk_vehicles_rules PRIMARY KEY (rule_id, vehicle_id),
    CONSTRAINT fk_vehicles_rules_rules FOREIGN KEY (rule_id) REFERENCES rules (rule_id) ON DELETE CASCADE,
    CONSTRAINT fk_vehicles_rules_vehicles FOREIGN KEY (vehicle_id) REFERENCES vehicles (vehicle_id) ON DELETE CASCADE
  );
CREATE TABLE users_rules (
    rule_id       integer NOT NULL,
    user_id       integer NOT NULL,
    CONSTRAINT pk_users_rules PRIMARY KEY (rule_id, user_id),
    CONSTRAINT fk_users_rules_rules FOREIGN KEY (rule_id) REFERENCES rules (rule_id) ON DELETE CASCADE,
    CONSTRAINT fk_users_rules_users FOREIGN KEY (user_id) REFERENCES users (user_id) ON DELETE CASCADE
  );
CREATE TABLE types_rules (
    rule_id       integer NOT NULL,
    type_id       integer NOT NULL,
    CONSTRAINT pk_types_rules PRIMARY KEY (rule_id, type_id),
    CONSTRAINT fk_types_rules_rules FOREIGN KEY (rule_id) REFERENCES rules (rule_id) ON DELETE CASCADE,
    CONSTRAINT fk_types_rules_types FOREIGN KEY (type_id) REFERENCES types (type_id) ON DELETE CASCADE
  );
CREATE TABLE rules_severity (
    rule_id       integer NOT NULL,
    severity      integer NOT NULL,
    CONSTRAINT pk_rules_severity PRIMARY KEY (rule_id, severity),
    CONSTRAINT fk_rules_severity_rules FOREIGN KEY (rule_id) REFERENCES rules (rule_id) ON DELETE CASCADE
  );
CREATE TABLE online_monitoring (
    online_monitoring_id integer NOT NULL DEFAULT nextval('online_monitoring_seq'),
    description   varchar(255),
    CONSTRAINT pk_online_monitoring PRIMARY KEY (online_monitoring_id)
  );
