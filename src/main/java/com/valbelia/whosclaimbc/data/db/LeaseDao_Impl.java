/*
 * Stores lease records in the SQLite table mineral_leases through Room, and reads them back as
 * LeaseEntity objects. Writes run inside transactions on the shared RoomDatabase: upsertAll
 * replaces matching rows in bulk and clear empties the table. Reads acquire a pooled
 * RoomSQLiteQuery and bind its arguments. They then run it through DBUtil.query and map each
 * cursor row to a LeaseEntity. The cursor is closed and the query released in a finally block.
 * Every method asserts that no suspending transaction is active before it touches the database.
 */
package com.valbelia.whosclaimbc.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LeaseDao_Impl implements LeaseDao {
  // The one database shared by every method here; it supplies the transactions and runs the
  // queries.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by each upsertAll call; it compiles the insert SQL
  // and binds one LeaseEntity per row.
  private final EntityInsertionAdapter<LeaseEntity> __insertionAdapterOfLeaseEntity;

  // A single DELETE statement compiled once and shared; every use must pair acquire with release.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public LeaseDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes a row that conflicts with an existing row on a key constraint delete
    // that row and take its place, rather than aborting the batch.
    this.__insertionAdapterOfLeaseEntity = new EntityInsertionAdapter<LeaseEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `mineral_leases` (`tenureNumberId`,`claimName`,`ownerName`,`issueDate`,`goodToDate`,`areaInHectares`,`protectedInd`,`tagNumber`,`clientNumberId`,`geometryGeoJson`,`bboxMinLon`,`bboxMinLat`,`bboxMaxLon`,`bboxMaxLat`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes 1 to 14 follow the column order in createQuery, so moving a column
      // means renumbering every bind after it. Boxed fields get a null branch; primitives are
      // bound directly.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LeaseEntity entity) {
        // tenureNumberId is read as a primitive long, so it has no null branch.
        statement.bindLong(1, entity.getTenureNumberId());
        if (entity.getClaimName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getClaimName());
        }
        if (entity.getOwnerName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOwnerName());
        }
        // The dates are boxed Longs; a null one is stored as SQL NULL instead of being unboxed,
        // which would throw.
        if (entity.getIssueDate() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getIssueDate());
        }
        if (entity.getGoodToDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getGoodToDate());
        }
        if (entity.getAreaInHectares() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getAreaInHectares());
        }
        if (entity.getProtectedInd() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getProtectedInd());
        }
        if (entity.getTagNumber() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTagNumber());
        }
        if (entity.getClientNumberId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getClientNumberId());
        }
        // geometryGeoJson and the four bbox values have no null branch, so these columns are
        // written as always present; the readers below rely on that.
        statement.bindString(10, entity.getGeometryGeoJson());
        statement.bindDouble(11, entity.getBboxMinLon());
        statement.bindDouble(12, entity.getBboxMinLat());
        statement.bindDouble(13, entity.getBboxMaxLon());
        statement.bindDouble(14, entity.getBboxMaxLat());
      }
    };
    // The DELETE is compiled on first acquire and then handed out again on later calls to clear.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM mineral_leases";
        return _query;
      }
    };
  }

  // The whole list goes in one transaction. If any row throws, setTransactionSuccessful is skipped
  // and endTransaction rolls back every row of the batch. An empty list commits nothing.
  @Override
  public void upsertAll(@NonNull final List<LeaseEntity> leases) {
    // This stops a blocking call from running while a suspending transaction is open on this
    // database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLeaseEntity.insert(leases);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction so the outer finally returns it even if
    // beginning or ending the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        // This removes every row; the affected-row count it returns is ignored.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  // The match is a point-in-bounding-box test with inclusive edges; geometryGeoJson is not
  // consulted. For example, a box with lon from -125 to -124 and lat from 49 to 50 matches the
  // point (-124.5, 49.2), because -125 <= -124.5, -124 >= -124.5, 49 <= 49.2 and 50 >= 49.2. The
  // point (-124, 50), on the corner, matches as well.
  @Override
  @NonNull
  public List<LeaseEntity> findByPoint(final double lon, final double lat) {
    final String _sql = "\n"
            + "        SELECT * FROM mineral_leases\n"
            + "        WHERE bboxMinLon <= ? AND bboxMaxLon >= ?\n"
            + "          AND bboxMinLat <= ? AND bboxMaxLat >= ?\n"
            + "        ";
    // There are four placeholders. lon fills the first two, for the min and max longitude, and lat
    // fills the last two, in the order the WHERE clause lists them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindDouble(_argIndex, lon);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, lon);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, lat);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, lat);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop. A renamed or dropped column
      // throws here rather than being read from the wrong position.
      final int _cursorIndexOfTenureNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureNumberId");
      final int _cursorIndexOfClaimName = CursorUtil.getColumnIndexOrThrow(_cursor, "claimName");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerName");
      final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
      final int _cursorIndexOfGoodToDate = CursorUtil.getColumnIndexOrThrow(_cursor, "goodToDate");
      final int _cursorIndexOfAreaInHectares = CursorUtil.getColumnIndexOrThrow(_cursor, "areaInHectares");
      final int _cursorIndexOfProtectedInd = CursorUtil.getColumnIndexOrThrow(_cursor, "protectedInd");
      final int _cursorIndexOfTagNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNumber");
      final int _cursorIndexOfClientNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientNumberId");
      final int _cursorIndexOfGeometryGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geometryGeoJson");
      final int _cursorIndexOfBboxMinLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLon");
      final int _cursorIndexOfBboxMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLat");
      final int _cursorIndexOfBboxMaxLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLon");
      final int _cursorIndexOfBboxMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLat");
      // The list is presized to the row count, so it never grows while rows are added.
      final List<LeaseEntity> _result = new ArrayList<LeaseEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LeaseEntity _item;
        final long _tmpTenureNumberId;
        _tmpTenureNumberId = _cursor.getLong(_cursorIndexOfTenureNumberId);
        final String _tmpClaimName;
        // Each nullable column is checked with isNull first, so SQL NULL becomes Java null. A
        // primitive getter cannot return null.
        if (_cursor.isNull(_cursorIndexOfClaimName)) {
          _tmpClaimName = null;
        } else {
          _tmpClaimName = _cursor.getString(_cursorIndexOfClaimName);
        }
        final String _tmpOwnerName;
        if (_cursor.isNull(_cursorIndexOfOwnerName)) {
          _tmpOwnerName = null;
        } else {
          _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        }
        final Long _tmpIssueDate;
        if (_cursor.isNull(_cursorIndexOfIssueDate)) {
          _tmpIssueDate = null;
        } else {
          _tmpIssueDate = _cursor.getLong(_cursorIndexOfIssueDate);
        }
        final Long _tmpGoodToDate;
        if (_cursor.isNull(_cursorIndexOfGoodToDate)) {
          _tmpGoodToDate = null;
        } else {
          _tmpGoodToDate = _cursor.getLong(_cursorIndexOfGoodToDate);
        }
        final Double _tmpAreaInHectares;
        if (_cursor.isNull(_cursorIndexOfAreaInHectares)) {
          _tmpAreaInHectares = null;
        } else {
          _tmpAreaInHectares = _cursor.getDouble(_cursorIndexOfAreaInHectares);
        }
        final String _tmpProtectedInd;
        if (_cursor.isNull(_cursorIndexOfProtectedInd)) {
          _tmpProtectedInd = null;
        } else {
          _tmpProtectedInd = _cursor.getString(_cursorIndexOfProtectedInd);
        }
        final String _tmpTagNumber;
        if (_cursor.isNull(_cursorIndexOfTagNumber)) {
          _tmpTagNumber = null;
        } else {
          _tmpTagNumber = _cursor.getString(_cursorIndexOfTagNumber);
        }
        final Long _tmpClientNumberId;
        if (_cursor.isNull(_cursorIndexOfClientNumberId)) {
          _tmpClientNumberId = null;
        } else {
          _tmpClientNumberId = _cursor.getLong(_cursorIndexOfClientNumberId);
        }
        final String _tmpGeometryGeoJson;
        // The geometry and bbox columns are read without null checks, which matches the way
        // upsertAll always writes them.
        _tmpGeometryGeoJson = _cursor.getString(_cursorIndexOfGeometryGeoJson);
        final double _tmpBboxMinLon;
        _tmpBboxMinLon = _cursor.getDouble(_cursorIndexOfBboxMinLon);
        final double _tmpBboxMinLat;
        _tmpBboxMinLat = _cursor.getDouble(_cursorIndexOfBboxMinLat);
        final double _tmpBboxMaxLon;
        _tmpBboxMaxLon = _cursor.getDouble(_cursorIndexOfBboxMaxLon);
        final double _tmpBboxMaxLat;
        _tmpBboxMaxLat = _cursor.getDouble(_cursorIndexOfBboxMaxLat);
        // Arguments go in the same order as the table's columns; the LeaseEntity constructor must
        // keep that order.
        _item = new LeaseEntity(_tmpTenureNumberId,_tmpClaimName,_tmpOwnerName,_tmpIssueDate,_tmpGoodToDate,_tmpAreaInHectares,_tmpProtectedInd,_tmpTagNumber,_tmpClientNumberId,_tmpGeometryGeoJson,_tmpBboxMinLon,_tmpBboxMinLat,_tmpBboxMaxLon,_tmpBboxMaxLat);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping throws. After release,
      // _statement may be reused by another query and must not be touched.
      _cursor.close();
      _statement.release();
    }
  }

  // This applies the same row mapping as findByPoint with no filter, loading the entire table into
  // memory; an empty table gives an empty list.
  @Override
  @NonNull
  public List<LeaseEntity> all() {
    final String _sql = "SELECT * FROM mineral_leases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTenureNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureNumberId");
      final int _cursorIndexOfClaimName = CursorUtil.getColumnIndexOrThrow(_cursor, "claimName");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerName");
      final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
      final int _cursorIndexOfGoodToDate = CursorUtil.getColumnIndexOrThrow(_cursor, "goodToDate");
      final int _cursorIndexOfAreaInHectares = CursorUtil.getColumnIndexOrThrow(_cursor, "areaInHectares");
      final int _cursorIndexOfProtectedInd = CursorUtil.getColumnIndexOrThrow(_cursor, "protectedInd");
      final int _cursorIndexOfTagNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNumber");
      final int _cursorIndexOfClientNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientNumberId");
      final int _cursorIndexOfGeometryGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geometryGeoJson");
      final int _cursorIndexOfBboxMinLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLon");
      final int _cursorIndexOfBboxMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLat");
      final int _cursorIndexOfBboxMaxLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLon");
      final int _cursorIndexOfBboxMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLat");
      final List<LeaseEntity> _result = new ArrayList<LeaseEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LeaseEntity _item;
        final long _tmpTenureNumberId;
        _tmpTenureNumberId = _cursor.getLong(_cursorIndexOfTenureNumberId);
        final String _tmpClaimName;
        if (_cursor.isNull(_cursorIndexOfClaimName)) {
          _tmpClaimName = null;
        } else {
          _tmpClaimName = _cursor.getString(_cursorIndexOfClaimName);
        }
        final String _tmpOwnerName;
        if (_cursor.isNull(_cursorIndexOfOwnerName)) {
          _tmpOwnerName = null;
        } else {
          _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        }
        final Long _tmpIssueDate;
        if (_cursor.isNull(_cursorIndexOfIssueDate)) {
          _tmpIssueDate = null;
        } else {
          _tmpIssueDate = _cursor.getLong(_cursorIndexOfIssueDate);
        }
        final Long _tmpGoodToDate;
        if (_cursor.isNull(_cursorIndexOfGoodToDate)) {
          _tmpGoodToDate = null;
        } else {
          _tmpGoodToDate = _cursor.getLong(_cursorIndexOfGoodToDate);
        }
        final Double _tmpAreaInHectares;
        if (_cursor.isNull(_cursorIndexOfAreaInHectares)) {
          _tmpAreaInHectares = null;
        } else {
          _tmpAreaInHectares = _cursor.getDouble(_cursorIndexOfAreaInHectares);
        }
        final String _tmpProtectedInd;
        if (_cursor.isNull(_cursorIndexOfProtectedInd)) {
          _tmpProtectedInd = null;
        } else {
          _tmpProtectedInd = _cursor.getString(_cursorIndexOfProtectedInd);
        }
        final String _tmpTagNumber;
        if (_cursor.isNull(_cursorIndexOfTagNumber)) {
          _tmpTagNumber = null;
        } else {
          _tmpTagNumber = _cursor.getString(_cursorIndexOfTagNumber);
        }
        final Long _tmpClientNumberId;
        if (_cursor.isNull(_cursorIndexOfClientNumberId)) {
          _tmpClientNumberId = null;
        } else {
          _tmpClientNumberId = _cursor.getLong(_cursorIndexOfClientNumberId);
        }
        final String _tmpGeometryGeoJson;
        _tmpGeometryGeoJson = _cursor.getString(_cursorIndexOfGeometryGeoJson);
        final double _tmpBboxMinLon;
        _tmpBboxMinLon = _cursor.getDouble(_cursorIndexOfBboxMinLon);
        final double _tmpBboxMinLat;
        _tmpBboxMinLat = _cursor.getDouble(_cursorIndexOfBboxMinLat);
        final double _tmpBboxMaxLon;
        _tmpBboxMaxLon = _cursor.getDouble(_cursorIndexOfBboxMaxLon);
        final double _tmpBboxMaxLat;
        _tmpBboxMaxLat = _cursor.getDouble(_cursorIndexOfBboxMaxLat);
        _item = new LeaseEntity(_tmpTenureNumberId,_tmpClaimName,_tmpOwnerName,_tmpIssueDate,_tmpGoodToDate,_tmpAreaInHectares,_tmpProtectedInd,_tmpTagNumber,_tmpClientNumberId,_tmpGeometryGeoJson,_tmpBboxMinLon,_tmpBboxMinLat,_tmpBboxMaxLon,_tmpBboxMaxLat);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    // COUNT(*) returns one row even when the table is empty, so the 0 fallback only covers a
    // cursor that has no rows at all.
    final String _sql = "SELECT COUNT(*) FROM mineral_leases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // getInt(0) reads the single unnamed count column by position.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // An empty list here means this DAO's columns need no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
