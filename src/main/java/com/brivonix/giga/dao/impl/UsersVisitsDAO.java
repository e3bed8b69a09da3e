/*
 * Finds users that have no users_visits row, either all of them or those whose name or CPF matches
 * a pattern, and turns each row into a UsersVisits. list and search run their own SQL on the
 * inherited conn field and share extract, so both queries must select user_id, name and cpf in
 * that order. SQL errors are logged and the rows read so far are returned.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.UsersVisits;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class UsersVisitsDAO extends AnnotationDAO {
    protected Class getClassType() {
        return UsersVisits.class;
    }

    public List list(Object filter) throws DAOException {
        // The filter argument is ignored. A comparison with null is never true, so user_id <> 0
        // keeps null ids out of the subquery as well as 0; a single null there would make NOT IN
        // match no user at all.
        String sql = "select u.user_id, u.name, u.cpf from users u where user_id not in " +
                "(select user_id from users_visits where user_id <> 0)";

        List<UsersVisits> userVisits = new ArrayList<UsersVisits>();

        Statement st = null;
        ResultSet rs = null;

        try {
            conn = this.getConnection();
            st = conn.createStatement();
            rs = st.executeQuery(sql);

            while ( rs.next() ) {
                userVisits.add(extract(rs));
            }
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null,st,rs,null);
        }

        return userVisits;
    }

    private UsersVisits extract(ResultSet rs) throws SQLException {
        UsersVisits usr = new UsersVisits();
        int i = 0;
        // The pre-increment makes i run 1, 2, 3, the JDBC column indexes of user_id, name and cpf.
        usr.setUserId(rs.getInt(++i));
        usr.setUserName(rs.getString(++i));
        usr.setCpf(rs.getString(++i));
        return usr;
    }

    public List search(Object filter) throws DAOException {
        UsersVisits uv = (UsersVisits) filter;

        // filter must be a UsersVisits. Its name and cpf are bound unchanged as case-insensitive
        // ILIKE patterns, so the caller supplies wildcards such as %ana%, and a null value matches
        // nothing on its side. The subquery drops null user ids for the same NOT IN reason as in
        // list.
        String sql = "select u.user_id, u.name, u.cpf from users u " +
                "where user_id not in (select user_id from users_visits where user_id is not null) " +
                "and (u.name ilike ? or u.cpf ilike ?)";

        List<UsersVisits> uvs = new ArrayList<UsersVisits>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = this.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setString(1,uv.getUserName());
            ps.setString(2,uv.getCpf());
            rs = ps.executeQuery();

            while ( rs.next() ) {
                uvs.add(extract(rs));
            }
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null,ps,rs,null);
        }

        return uvs;
    }
}
