/*
 * Builds report data from SQL joins: users filtered by group, hierarchy or controller name, the
 * controllers and doors linked to a user, access logs in a date range with optional filters, and
 * visits in a date range. Each list method gets a connection through the inherited getConnection
 * and maps rows with a private extract helper. Users always get, and logs may get, the first photo
 * found through UsersPhotoDAO. Most list methods also store a row count in _countRegisters, which
 * getCountRegisters returns, so callers read it right after the list call they want counted. The
 * user, controller and log methods log SQL failures and return what they collected, while the
 * visit method rethrows them as DAOException.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.ControllerReport;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.LogReport;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Report;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UserReport;
import com.brivonix.gigautil.vo.UsersPhoto;
import com.brivonix.gigautil.vo.VisitReport;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReportDAO extends AnnotationDAO{
	/**
	 * Looks up photos by user id; the user lists, and the log list when ireport is set, use only
	 * the first element of the returned list.
	 */
	private UsersPhotoDAO userPhotoDao;
	
    public ReportDAO() {
        userPhotoDao = new UsersPhotoDAO();
    }

    /**
     * Row count set by the last listUsersBy*, listLogsByParams or listAllVisits call. Each of them
     * resets it to 0 first, so it stays 0 when its count query fails. listControllersByUser leaves
     * it unchanged.
     */
    private int _countRegisters = 0;

    /**
     * Reports Report as the class type requested by AnnotationDAO.
     */
    @Override
    protected Class getClassType() {
        return Report.class;
    }


    /**
     * Runs a count query and then a list query, both bound to the group name from filter, which
     * must be a Group or the cast throws ClassCastException. Failures in either query are logged,
     * not thrown. A failed count leaves the count at 0 while the list query is still tried, and
     * the returned list may be empty or partial.
     */
    public List<UserReport> listUsersByGroup(Object filter) {
        String countSql = "select count(*) from users u inner join users_groups ug on u.user_id = ug.user_id ";
        countSql += "inner join groups g on ug.group_id = g.group_id where g.name = ? ";
        _countRegisters = 0;
        PreparedStatement countPs = null;
        ResultSet countRs = null;
        try {
            conn = getConnection();
            countPs = conn.prepareStatement(countSql);
            countPs.setString(1, ((Group) filter).getName());
            countRs = countPs.executeQuery();
            if (countRs.next()) {
                _countRegisters = countRs.getInt(1);
            }
			// The count connection is closed here, before the list query calls getConnection
			// again.
			conn.close();
			countPs.close();
			countRs.close();
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: ", e);
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: ", e);
        }

        List<UserReport> users = new ArrayList<UserReport>();
        String sql = "select u.name, u.cpf, u.tel, ";
        sql += "u.user_number, u.user_id from users u ";
        sql += "inner join users_groups ug ";
        sql += "on u.user_id = ug.user_id ";
        sql += "inner join groups g ";
        sql += "on ug.group_id = g.group_id ";
        sql += "where g.name = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
			conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, ((Group) filter).getName());
            rs = ps.executeQuery();
            while (rs.next()) {
                UserReport uReport = extractUser(rs);
				try {
					// Builds a UsersPhoto filter from column 5, the user_id. Any exception,
					// including get(0) on an empty photo list, gives a null photo instead of
					// dropping the user from the result.
					UsersPhoto userPhoto = (UsersPhoto) userPhotoDao.list(new UsersPhoto(null,null,Integer.valueOf(rs.getInt(5)))).get(0);
					uReport.setPhotos(userPhoto.getPhoto());
				} catch (Exception e) {
					uReport.setPhotos(null);
				}
				users.add(uReport);
            }
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, rs, null);
        }
        return users;
    }


    /**
     * Follows the same count-then-list flow as listUsersByGroup, matching users whose
     * hierarchie_id joins to a hierarchy with the given name. filter must be a Hierarchy.
     */
    public List<UserReport> listUsersByHierarchy(Object filter) {
        String countSql = "select count(*) from users u ";
        countSql += "inner join hierarchies h on u.hierarchie_id = h.hierarchy_id ";
        countSql += "where h.name = ?";
        _countRegisters = 0;
        PreparedStatement countPs = null;
        ResultSet countRs = null;
        try {
            conn = getConnection();
            countPs = conn.prepareStatement(countSql);
            countPs.setString(1, ((Hierarchy) filter).getName());
            countRs = countPs.executeQuery();
            if (countRs.next()) {
                _countRegisters = countRs.getInt(1);
            }
			conn.close();
			countPs.close();
			countRs.close();
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }

        List<UserReport> users = new ArrayList<UserReport>();
        String sql = "select u.name, u.cpf, u.tel, u.user_number, ";
        sql += "u.user_id from users u ";
        sql += "inner join hierarchies h ";
        sql += "on u.hierarchie_id = h.hierarchy_id ";
        sql += "where h.name = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
			conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, ((Hierarchy) filter).getName());
            rs = ps.executeQuery();
            while (rs.next()) {
                UserReport uReport = extractUser(rs);
				try {
					UsersPhoto userPhoto = (UsersPhoto) userPhotoDao.list(new UsersPhoto(null,null,Integer.valueOf(rs.getInt(5)))).get(0);
					uReport.setPhotos(userPhoto.getPhoto());
				} catch (Exception e) {
					uReport.setPhotos(null);
				}
				users.add(uReport);
            }
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, rs, null);
        }
        return users;
    }

    /**
     * Maps columns 1 to 4 (name, cpf, tel, user_number) of the user list queries. Column 5,
     * user_id, is left for the caller's photo lookup. A null tel becomes an empty string, so the
     * report never holds a null phone.
     */
    private UserReport extractUser(ResultSet rs) throws SQLException {
        UserReport uReport = new UserReport();
        uReport.setName(rs.getString(1));
        uReport.setCpf(rs.getString(2));
        String tel = rs.getString(3);
        if (tel == null) {
            tel = "";
        }
        uReport.setTel(tel);
        uReport.setUserNumber(rs.getInt(4));
        return uReport;
    }

    /**
     * Follows the same count-then-list flow, joining through users_controllers to the controller
     * whose name matches. filter must be a Controller.
     */
    public List<UserReport> listUsersByController(Object filter) {
        String countSql = "select count(*) from users u ";
        countSql += "inner join users_controllers uc on u.user_id = uc.user_id ";
        countSql += "inner join controllers c on uc.controller_id = c.controller_id ";
        countSql += "where c.name = ?";
        _countRegisters = 0;
        PreparedStatement countPs = null;
        ResultSet countRs = null;
        try {
            conn = getConnection();
            countPs = conn.prepareStatement(countSql);
            countPs.setString(1, ((Controller) filter).getName());
            countRs = countPs.executeQuery();
            if (countRs.next()) {
                _countRegisters = countRs.getInt(1);
            }
			conn.close();
			countPs.close();
			countRs.close();
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        List<UserReport> users = new ArrayList<UserReport>();
        String sql = "select u.name, u.cpf, u.tel, u.user_number, u.user_id ";
        sql += "from users u ";
        sql += "inner join users_controllers uc ";
        sql += "on u.user_id = uc.user_id ";
        sql += "inner join controllers c ";
        sql += "on uc.controller_id = c.controller_id ";
        sql += "where c.name = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
			conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, ((Controller) filter).getName());
            rs = ps.executeQuery();
            while (rs.next()) {
                UserReport uReport = extractUser(rs);
				try {
					UsersPhoto userPhoto = (UsersPhoto) userPhotoDao.list(new UsersPhoto(null,null,Integer.valueOf(rs.getInt(5)))).get(0);
					uReport.setPhotos(userPhoto.getPhoto());
				} catch (Exception e) {
					uReport.setPhotos(null);
				}
				users.add(uReport);
            }
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, rs, null);
        }
        return users;
    }

    /**
     * Returns one ControllerReport per door of each controller linked to the user through
     * users_controllers, so a controller with three doors yields three entries. user.getUserId()
     * must be non-null because it is unboxed with intValue(). Errors are logged and the entries
     * collected so far are returned.
     */
    public List listControllersByUser(User user) {
        List controllers = new ArrayList();
        String sql = "select c.name, c.model, c.ip, c.dns, d.name, d.address from doors d ";
        sql += "inner join controllers c on d.controller_id = c.controller_id ";
        sql += "inner join users_controllers uc on c.controller_id = uc.controller_id ";
        sql += "inner join users u on uc.user_id = u.user_id ";
        sql += "where u.user_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
			conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, user.getUserId().intValue());
            rs = ps.executeQuery();
            while (rs.next()) {
                controllers.add(extractController(rs));
            }
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, rs, null);
        }
        return controllers;
    }

    /**
     * Walks the columns with a running index i: 1 name, 2 model, 3 ip, 4 dns, 5 door name, 6 door
     * address.
     */
    private ControllerReport extractController(ResultSet rs) throws SQLException {
        ControllerReport cReport = new ControllerReport();
        int i = 0;
        cReport.setCtrlName(rs.getString(++i));
        cReport.setCtrlModel(rs.getInt(++i));
        // Use the IP when present, otherwise fall back to the DNS column
        if (rs.getString(++i) != null && rs.getString(i).trim().length() > 0) {
            cReport.setCtrlIPDNS(rs.getString(i));
            // Either branch leaves i at 4, so the door columns read next are 5 and 6 whichever
            // address was used. For example, an ip of "  " trims to empty, and column 4, the DNS,
            // is taken.
            i++;
        } else {
            i++;
            cReport.setCtrlIPDNS(rs.getString(i));
        }
        cReport.setDoorName(rs.getString(++i));
        cReport.setDoorAddress(rs.getInt(++i));
        return cReport;
    }

    /**
     * Expects params keys beginDate and endDate, both non-null Dates, or getTime throws
     * NullPointerException. It also expects ireport, a non-null Boolean for unboxing, and optional
     * controller, user and type. Both queries bind the same two timestamps to their between
     * placeholders, and each optional filter is appended to both as literal SQL text. The count
     * runs first on the same connection, then the list.
     */
    public List listLogsByParams(Map<String, Object> params) {
        String countSql = "select count(*) from logs where log_date between ? and ?";
        _countRegisters = 0;
        String sql = "select t.name, t.severity, l.log_date, c.name, u.name, u.user_number, u.user_id, u.tel, l.doors from logs l ";
        sql += "left join types t on l.type_id = t.type_id ";
        sql += "left join controllers c on l.controller_id = c.controller_id ";
        // logs.user_id is matched against users.user_number, not users.user_id. The left joins
        // keep logs whose type, controller or user has no match, leaving those columns null.
        sql += "left join users u on l.user_id = u.user_number where l.log_date between ? and ?";

        Controller controller = (Controller) params.get("controller");
        User user = (User) params.get("user");
        LogType type = (LogType) params.get("type");
        Timestamp beginDate = new Timestamp(((Date) params.get("beginDate")).getTime());
        Timestamp endDate = new Timestamp(((Date) params.get("endDate")).getTime());
        boolean ireport = (Boolean) params.get("ireport");

        if (controller != null) {
            sql += " and c.controller_id = " + controller.getControllerId();
            countSql += " and controller_id = " + controller.getControllerId();
        }
        if (type != null) {
            sql += " and t.type_id = " + type.getTypeId();
            countSql += " and type_id = " + type.getTypeId();
        }
        if (user != null) {
            sql += " and u.user_id = " + user.getUserId();
            // logs.user_id holds the user number, which the list reaches through its join.
            countSql += " and user_id in (select user_number from users where user_id = " + user.getUserId() + ")";
        }

        List items = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
			conn = getConnection();
            ps = conn.prepareStatement(countSql);
            ps.setTimestamp(1, beginDate);
            ps.setTimestamp(2, endDate);
            rs = ps.executeQuery();
            if (rs.next()) {
                _countRegisters = rs.getInt(1);
            }
            // The count is already stored at this point, so it keeps its value even if the list
            // query then fails.
            ps = conn.prepareStatement(sql);
            ps.setTimestamp(1, beginDate);
            ps.setTimestamp(2, endDate);
            rs = ps.executeQuery();
            while (rs.next()) {
                items.add(extractLog(rs, ireport));
            }
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, rs, null);
        }
        return items;
    }

    /**
     * Columns 1 to 6 and 8 fill the report directly. Column 7, user_id, is read only when ireport
     * is true, to fetch the first photo. An empty photo list or a failed get(0) leaves the photo
     * null.
     */
    private LogReport extractLog(ResultSet rs, boolean ireport) throws SQLException, DAOException {
        LogReport logReport = new LogReport();
        logReport.setLog(rs.getString(1));
        logReport.setSeverity(rs.getInt(2));
        logReport.setDate(rs.getTimestamp(3));
        logReport.setController(rs.getString(4));
        logReport.setName(rs.getString(5));
        logReport.setNumber(rs.getInt(6));
        logReport.setPhone(rs.getString(8));
        if (ireport) {
            UsersPhoto photo = new UsersPhoto();
            photo.setUserId(rs.getInt(7));
            List photos = userPhotoDao.list(photo);
			try {
				logReport.setPhoto(((UsersPhoto) photos.get(0)).getPhoto());
			} catch (Exception e) {
				logReport.setPhoto(null);
			}
			
        }
        // Column 9 holds raw door bytes, which the Log value turns into names through
        // getActivatedDoors. The names are joined with a trailing separator, so doors A and B give
        // "A, B, ", and null bytes give an empty string.
        com.brivonix.gigautil.vo.Log log = new com.brivonix.gigautil.vo.Log();
        log.setDoors(rs.getBytes(9));
        String doors = "";
        if(log.getDoors()!=null){
            for(String door : log.getActivatedDoors()) {
                doors += door + ", ";
            }
        }
        logReport.setDoors(doors);
        return logReport;
    }


    /**
     * Returns the count stored by the most recent counting list call on this instance, so read it
     * before calling another list method.
     */
    public int getCountRegisters() {
        return _countRegisters;
    }

    /**
     * Selects visits where real start, real end, preview start or preview end falls in the range;
     * the preview times come from the users row. The eight placeholders are four begin/end pairs
     * bound in that order. The count is the number of rows read, not a separate query. SQL and
     * lookup failures are rethrown as DAOException.
     */
    public List<VisitReport> listAllVisits(Map<String, Object>params)
    throws DAOException {
        List<VisitReport> listVisit = new ArrayList<VisitReport>();
        String sql = "select u.name, u.cpf, ur.name, ur.cpf, u.preview_start, u.preview_end, " +
        "v.real_start, v.real_end, uv.responsable_id,  uv.responsable_removed_id, " +
        "v.status, uv.user_removed_id, v.description from visits as v " +
        "inner join users_visits as uv on (uv.visit_id = v.visit_id)" +
        "left join users as u on (u.user_id = uv.user_id) " +
        "left join users_removed as ur on (ur.user_id = uv.user_removed_id) " +
        "where v.real_start between ? and ? or v.real_end between ? and ? " +
        "or u.preview_start between ? and ? or u.preview_end between ? and ?";

        Timestamp beginDate = new Timestamp(((Date) params.get("beginDate")).getTime());
        Timestamp endDate = new Timestamp(((Date) params.get("endDate")).getTime());

        PreparedStatement ps = null;
        ResultSet rs = null;
        VisitReport vo = null;
        _countRegisters = 0;

        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setTimestamp(1, beginDate);
            ps.setTimestamp(2, endDate);
            ps.setTimestamp(3, beginDate);
            ps.setTimestamp(4, endDate);
            ps.setTimestamp(5, beginDate);
            ps.setTimestamp(6, endDate);
            ps.setTimestamp(7, beginDate);
            ps.setTimestamp(8, endDate);
            rs = ps.executeQuery();
            while (rs.next()) {
            	_countRegisters ++;
            	vo = new VisitReport();
            	// A visitor still in users supplies name and cpf. Otherwise both come from
            	// users_removed, joined through user_removed_id.
            	if (rs.getString(1) != null){
            		vo.setName(rs.getString(1));
            		vo.setCpf(rs.getString(2));
            	}else{
            		vo.setName(rs.getString(3));
            		vo.setCpf(rs.getString(4));
            	}
            	vo.setPreviewStart(rs.getTimestamp(5));
            	vo.setPreviewEnd(rs.getTimestamp(6));
            	vo.setRealStart(rs.getTimestamp(7));
            	vo.setRealEnd(rs.getTimestamp(8));
            	// Column 9 is the responsible user's id in users. When it is null, the name is
            	// looked up by column 10 in users_removed. Each row costs one extra query.
            	if(rs.getBigDecimal(9) != null)
            		vo.setResponsableName(getResponsableName(rs.getBigDecimal(9)));
            	else
            		vo.setResponsableName(getResponsableNameRemoved(rs.getBigDecimal(10)));
            	vo.setStatus(rs.getInt(11));
            	vo.setDescription(rs.getString(13));
            	listVisit.add(vo);
            }
            conn.close();
            ps.close();
            rs.close();
            return listVisit;
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        catch(DAOException e){
            throw new DAOException(e);
        }
    }

    /**
     * Returns the name of the users_removed row with this id, or an empty string when no row
     * matches. The id is concatenated into the SQL text.
     */
    private String getResponsableNameRemoved(BigDecimal userId)
    throws DAOException {
        String responsableName = "";
        String sql = "Select name from users_removed " +
        "where user_id=" + userId;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
			conn = getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            if (rs.next()) {
            	responsableName = rs.getString("name");
            }
            // The connection is the one listAllVisits is still reading, which closes it.
            ps.close();
            rs.close();
            return responsableName;
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Works like getResponsableNameRemoved but reads from users.
     */
    private String getResponsableName(BigDecimal userId)
    throws DAOException {
        String responsableName = "";
        String sql = "Select name from users " +
        "where user_id=" + userId;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
			conn = getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            if (rs.next()) {
            	responsableName = rs.getString("name");
            }
            // The connection is the one listAllVisits is still reading, which closes it.
            ps.close();
            rs.close();
            return responsableName;
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }
}
