/*
 * Reads and changes visits and their visitors. list and search select the same joined columns:
 * visits with users_visits, the visitor, the responsible user and optional card, control and
 * fingerprint rows. search maps each row with getValueFromResultSet, which reads columns by
 * position, so the select list must stay in step with it. The other methods test, close, delete or
 * time-stamp visits by user or visit id. saveTime relies on getInsertedVisitByUserId to find the
 * inserted visit whose start or end it writes, and updateVisitsToActivate moves every inserted
 * visit to active.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.enumerator.VisitStatusEnum;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.Visit;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class VisitDAO extends AnnotationDAO {
    protected Class getClassType() {
        return Visit.class;
    }

    public List list(Object filter) throws DAOException {
        // The closed-status condition is added only if getPropertyToField and constructFilter
        // succeed. After a reflection error, the error is logged and the query runs with neither
        // the filter nor the status condition.
        start(filter);
        String sql = " select  v.visit_id, v.description, u.preview_start, u.preview_end, ";
        sql += "v.real_start, v.real_end, v.status, v.company, u.cpf, ";
        // The left joins to cards, controls and fingerprints repeat a visit once per combination
        // of its visitor's rows in them, and give nulls where the visitor has none.
        sql += "u.name, u.passback, ur.name, ur.user_id, u.user_id as visit_user_id, c.tag_id, ct.serial, fp.address from visits v ";
        sql += "inner join users_visits uv on uv.visit_id = v.visit_id ";
        sql += "inner join users u on uv.user_id = u.user_id left join cards c on u.user_id = c.user_id left join controls ct on u.user_id = ct.user_id left join fingerprints fp on u.user_id = fp.user_id ";
        sql += "inner join users ur on uv.responsable_id = ur.user_id";
        Properties propFilter = null;

        try {
            propFilter = getPropertyToField(filter);
            sql += constructFilter("v.", propFilter, false);

            sql += " and ";
            sql += "v.status <> " + VisitStatusEnum.CLOSED.getValue() + " ";
        } catch (IllegalAccessException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }

        return super.executeList(sql, filter);
    }

    protected Object getValueFromResultSet(ResultSet result) throws DAOException, SQLException {
        Visit vo = new Visit();

        // Positions 1 to 14 follow the select list of list and search. tag_id, serial and address
        // (15 to 17) are selected but not read here, and getInt returns 0 for a null id.
        int i = 0;
        vo.setVisitId(result.getInt(++i));
        vo.setDescription(result.getString(++i));
        vo.setPreviewStart(result.getTimestamp(++i));
        vo.setPreviewEnd(result.getTimestamp(++i));

        vo.setRealStart(result.getTimestamp(++i));
        vo.setRealEnd(result.getTimestamp(++i));
        vo.setStatus(result.getInt(++i));
        vo.setCompany(result.getString(++i));

        vo.setCpf(result.getString(++i));
        vo.setName(result.getString(++i));
        vo.setPassback(result.getBoolean(++i));

        // Column 12 is ur.name, the responsible user, not the visitor's u.name at 10.
        vo.setResponsableName(result.getString(++i));
        vo.setResponsableId(result.getInt(++i));

        vo.setVisitUserId(result.getInt(++i));

        return vo;
    }

    public List search(Object filter) throws DAOException {
        StringBuffer sql = new StringBuffer();
        sql.append(" select  v.visit_id, v.description, u.preview_start, u.preview_end, ");
        sql.append("v.real_start, v.real_end, v.status, v.company, u.cpf, ");
        sql.append("u.name, u.passback, ur.name, ur.user_id, u.user_id as visit_user_id, c.tag_id,  ct.serial, fp.address from visits v ");
        sql.append("inner join users_visits uv on uv.visit_id = v.visit_id ");
        sql.append("inner join users u on uv.user_id = u.user_id left join cards c on u.user_id =  c.user_id left join controls ct on u.user_id = ct.user_id left join fingerprints fp on u.user_id = fp.user_id ");
        sql.append("inner join users ur on uv.responsable_id = ur.user_id ");
        sql.append("where v.status <> " + VisitStatusEnum.CLOSED.getValue() + " ");

        Visit vo = (Visit) filter;
        String parameter = vo.getName();

        // One search text is matched case-insensitively against description, company, cpf and
        // name, and the caller supplies any wildcards.
        if (parameter != null && !parameter.isEmpty()) {
            sql.append("and (v.description ilike ? ");
            sql.append("or v.company ilike ? ");
            sql.append("or u.cpf ilike ? ");
            sql.append("or u.name ilike ? ) ");
        }

        if (vo.getPreviewStart() != null) {
            // This also excludes pending visits and keeps only those whose preview start is
            // earlier than the given one. The value is written into the SQL as a quoted
            // Timestamp.toString literal in yyyy-mm-dd hh:mm:ss.fffffffff form.
            sql.append("and v.status <> " + VisitStatusEnum.PENDING.getValue() + " and u.preview_start < '" + vo.getPreviewStart().toString() + "' ");
        }

        List<Visit> resultList = new ArrayList<Visit>();
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            preparedStatement = this.getConnection().prepareStatement(sql.toString());

            if (parameter != null && !parameter.isEmpty()) {
                // Four placeholders were appended above, so the same value is bound to indexes 1
                // to 4. The preview condition adds none.
                for (int i = 0; i < 4; i++) {
                    preparedStatement.setString(i + 1, parameter);
                }
            }

            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                resultList.add((Visit) getValueFromResultSet(resultSet));
            }
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null, preparedStatement, resultSet, null);
        }

        // SQL errors are logged, and the rows mapped so far are returned.
        return resultList;
    }

    public boolean isUserVisit(User user) {
        String sql = "select * from users u inner join users_visits uv on u.user_id = uv.user_id ";
        sql += "inner join visits v on uv.visit_id = v.visit_id where u.user_id = ?";

        boolean isVisit = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,user.getUserId());
            rs = ps.executeQuery();

            // One row is enough: the user is linked to at least one visit, whatever its status.
            isVisit = rs.next();
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, rs, null);
        }

        return isVisit;
    }

    public void deleteUserVisit(User user) throws DAOException, SQLException {
        // Sets status 0 on every visit linked to the user, and errors propagate to the caller.
        String sql = "update visits set status = 0 ";
        sql += "where visit_id in (select uv.visit_id from users u ";
        sql += "inner join users_visits uv on u.user_id = uv.user_id where u.user_id = ?)";

        conn = getConnection();

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1,user.getUserId());
        ps.execute();
        ps.close();

    }

    public void deleteVisitUser(Visit visit) throws DAOException, SQLException {
        // Deletes every user linked through users_visits to the given visit, but not the visit
        // itself.
        String sql = "delete from users u where user_id in " +
                "(select uv.user_id from users_visits uv " +
                "inner join visits v on uv.visit_id = v.visit_id where v.visit_id = ?)";

        conn = getConnection();
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, visit.getVisitId());
        ps.execute();
        ps.close();
    }

    public void existVisit(Number visitId) throws DAOException {
        String sql = "select visit_id from visits where visit_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;

        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,visitId.intValue());

            resultSet = ps.executeQuery();
            // An SQL error leaves exist false, so it ends in the same not-found DAOException as a
            // missing id.
            exist = resultSet.next();
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, resultSet, null);
        }

        if (!exist) {
            throw new DAOException("Visit " + visitId + " not found.");
        }
    }

    public void saveTime(int userId ,Timestamp logDate) throws DAOException{
        // The write happens only when the fetched visit carries an id, which
        // getInsertedVisitByUserId sets only from a found row.
        Visit visit = getInsertedVisitByUserId(userId);
        if(visit.getVisitId()!=null){
            String sql = "update visits v set ";
            // first record marks the start of the visit, later ones its end
            if(visit.getRealStart()==null || visit.getRealStart().equals("")){
                sql += "real_start = ? ";
            }
            else{
                sql += "real_end = ? ";
            }
            // users_visits is joined only through uv.user_id, so the visit is updated whenever the
            // user has any users_visits row. Parameters are bound in this order: time, visit id,
            // user id.
            sql +="from users_visits uv where v.visit_id = ? and uv.user_id = ?";
            PreparedStatement ps = null;

            conn = getConnection();
            try {
                ps = conn.prepareStatement(sql) ;
                int i =1;
                ps.setTimestamp(i++, logDate);
                ps.setInt(i++, visit.getVisitId());
                ps.setInt(i++, userId);
                ps.execute();
                conn.close();
                ps.close();

            } catch (SQLException e)
            {
                throw new DAOException(e);
            }
        }
    }

    private Visit getInsertedVisitByUserId(int userId) throws DAOException{
        Visit visit = new Visit();
        String sql = "select v.visit_id, v.real_start, v.real_end  from users u ";
        sql+= "inner join users_visits uv on u.user_id = uv.user_id ";
        sql+= "inner join visits v on uv.visit_id = v.visit_id ";
        // Only the first row is used if the user has several inserted visits. With no order by,
        // the database decides which row comes first.
        sql+= "where u.user_id = ? and v.status = " + VisitStatusEnum.INSERTED.getValue().intValue();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn =  getConnection();
            ps = conn.prepareStatement(sql) ;
            ps.setInt(1, userId);
            rs = ps.executeQuery();

            if(rs.next()){
                int i = 1;
                visit.setVisitId(rs.getInt(i++));
                visit.setRealStart(rs.getTimestamp(i++));
                visit.setRealEnd(rs.getTimestamp(i++));
            }

            conn.close();
            ps.close();
            rs.close();
            return visit;

        } catch (SQLException e)
        {
            throw new DAOException(e);
        }
    }

    public void updateVisitsToActivate() throws DAOException{
        // One statement moves every inserted visit to active, whichever user it belongs to.
        String sql =  "update visits set status = " + VisitStatusEnum.ACTIVATE.getValue().intValue() +
                " where status = " + VisitStatusEnum.INSERTED.getValue().intValue();
        try{

            PreparedStatement preparedStatement =  this.getConnection().prepareStatement(sql);
            preparedStatement.executeUpdate();
        } catch(SQLException e){
            throw new DAOException(e);
        } catch (DAOException e) {
            throw new DAOException(e);
        }
    }
}
