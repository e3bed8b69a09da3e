/* Schema changes from DB version 1.13 to 2.0, run by Version113 after it renames function 2. The code around this step (Version113, Version200) changes rows only, so there is no DDL here. */
