/* Schema changes from DB version 2.1 to 3.0, run by Version201 before Version300. The code around this step changes no table, so there is no DDL here. */
