/* Functions and trigger of the ipass schema (version 304). Read by CreateProcedures: the text is split at each blank line, so function bodies may hold semicolons but no blank line. */
CREATE OR REPLACE FUNCTION tree(p_group_id integer) RETURNS TABLE (group_id integer) AS $$
    WITH RECURSIVE t(gid) AS (
        SELECT g.group_id FROM groups g WHERE g.group_id = p_group_id
      UNION
        SELECT c.group_id FROM groups c JOIN t ON c.parent_id = t.gid
    )
    SELECT gid FROM t
  $$ LANGUAGE sql STABLE

CREATE OR REPLACE FUNCTION usersAvailableVehicles(p_user_id integer) RETURNS SETOF vehicles AS $$
    SELECT v.* FROM vehicles v WHERE v.user_id = p_user_id
    UNION
    SELECT v.* FROM vehicles v
      JOIN vehicles_groups vg ON vg.vehicle_id = v.vehicle_id
     WHERE vg.group_id IN (SELECT tree(ug.group_id) FROM users_groups ug WHERE ug.user_id = p_user_id)
  $$ LANGUAGE sql STABLE

CREATE OR REPLACE FUNCTION hierarchiesFromOperator(p_operator_id integer) RETURNS SETOF hierarchies AS $$
    SELECT h.* FROM hierarchies h
     WHERE EXISTS (SELECT 1 FROM hierarchies_controllers hc
                     JOIN operators_controllers oc ON oc.controller_id = hc.controller_id
                    WHERE hc.hierarchy_id = h.hierarchy_id AND oc.operator_id = p_operator_id)
        OR NOT EXISTS (SELECT 1 FROM hierarchies_controllers hc WHERE hc.hierarchy_id = h.hierarchy_id)
  $$ LANGUAGE sql STABLE

CREATE OR REPLACE FUNCTION fn_users_removed() RETURNS trigger AS $$
  BEGIN
    DELETE FROM users_removed WHERE user_id = OLD.user_id;
    INSERT INTO users_removed (user_id, name, cpf) VALUES (OLD.user_id, OLD.name, OLD.cpf);
    UPDATE users_visits SET user_removed_id = OLD.user_id, user_id = NULL WHERE user_id = OLD.user_id;
    UPDATE users_visits SET responsable_removed_id = OLD.user_id, responsable_id = NULL WHERE responsable_id = OLD.user_id;
    RETURN OLD;
  END
  $$ LANGUAGE plpgsql

CREATE TRIGGER tg_users_removed BEFORE DELETE ON users FOR EACH ROW EXECUTE FUNCTION fn_users_removed()
