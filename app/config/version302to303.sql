/* Schema changes from DB version 3.2 to 3.3, run by Version302 before AccessModeUpdate and Version303, which use these columns as present. Read like the install scripts: split at each semicolon. */
ALTER TABLE users
    ADD COLUMN IF NOT EXISTS access_mode_mifare integer,
    ADD COLUMN IF NOT EXISTS access_mode_rfid integer;
ALTER TABLE cards
    ADD COLUMN IF NOT EXISTS access_mode integer;
ALTER TABLE controls
    ADD COLUMN IF NOT EXISTS access_mode integer;
ALTER TABLE users_controllers
    ADD COLUMN IF NOT EXISTS card_id integer,
    ADD COLUMN IF NOT EXISTS control_id integer,
    ADD COLUMN IF NOT EXISTS password integer;
