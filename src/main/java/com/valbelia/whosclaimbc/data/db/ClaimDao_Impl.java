/*
 * Stores and reads claim rows in the SQLite table `placer_claims` through a RoomDatabase, mapping
 * each row to and from a ClaimEntity with 24 columns. Writes go through upsertAll, which inserts a
 * whole batch in one transaction and replaces any row that conflicts on a unique key, and clear,
 * which empties the table in its own transaction. Reads come from findByPoint, which keeps the
 * rows whose stored bounding box contains a longitude/latitude point, from all, which loads every
 * row, and from count. Each read borrows a pooled RoomSQLiteQuery, runs it on the calling thread,
 * maps the cursor row by row, and returns both cursor and query in a finally block. The
 * constructor ties the insert adapter and the shared delete statement to the same database handle
 * the queries use, so every method works on one database.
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

/**
 * Blocking implementation of ClaimDao; every public method runs synchronously on the caller's
 * thread, and none of them opens work on a background thread of its own.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ClaimDao_Impl implements ClaimDao {
  // Database handle used by every method for transactions and queries; all helpers built in the
  // constructor are bound to this same instance.
  private final RoomDatabase __db;

  // Insert helper that holds the INSERT OR REPLACE text and binds one ClaimEntity per execution,
  // so a batch reuses the same statement for each element of the list.
  private final EntityInsertionAdapter<ClaimEntity> __insertionAdapterOfClaimEntity;

  // Reusable DELETE statement; clear must acquire it before use and release it afterwards so later
  // calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Builds the two write helpers over the given database; each one supplies its SQL through
  // createQuery, and the read methods build their queries per call instead.
  public ClaimDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfClaimEntity = new EntityInsertionAdapter<ClaimEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes the placeholder numbers used in bind: tenureNumberId is 1,
        // claimName 2, and so on up to bboxMaxLat at 24, so adding or moving a column means
        // changing this list and every bind index together. OR REPLACE makes SQLite delete a
        // conflicting row and insert the new one whole, so an upsert overwrites every column and
        // does not merge old values in.
        return "INSERT OR REPLACE INTO `placer_claims` (`tenureNumberId`,`claimName`,`tenureTypeCode`,`tenureTypeDescription`,`tenureSubTypeCode`,`tenureSubTypeDescription`,`titleTypeCode`,`titleTypeDescription`,`issueDate`,`goodToDate`,`areaInHectares`,`protectedInd`,`tagNumber`,`clientNumberId`,`ownerName`,`percentOwnership`,`numberOfOwners`,`terminationDate`,`terminationTypeDescription`,`geometryGeoJson`,`bboxMinLon`,`bboxMinLat`,`bboxMaxLon`,`bboxMaxLat`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity's getters to placeholders 1 to 24 in column-list order; columns 2 to 19
      // are nullable and get bindNull when the getter returns null, while 1 and 20 to 24 are
      // always bound with a value.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ClaimEntity entity) {
        // The primary getter is bound with no null check, so this column always receives a number.
        statement.bindLong(1, entity.getTenureNumberId());
        if (entity.getClaimName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getClaimName());
        }
        if (entity.getTenureTypeCode() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTenureTypeCode());
        }
        if (entity.getTenureTypeDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTenureTypeDescription());
        }
        if (entity.getTenureSubTypeCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTenureSubTypeCode());
        }
        if (entity.getTenureSubTypeDescription() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTenureSubTypeDescription());
        }
        if (entity.getTitleTypeCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTitleTypeCode());
        }
        if (entity.getTitleTypeDescription() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTitleTypeDescription());
        }
        // The null test must come before bindLong, because unboxing a null Long here would throw
        // NullPointerException and abort the whole batch.
        if (entity.getIssueDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getIssueDate());
        }
        if (entity.getGoodToDate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getGoodToDate());
        }
        // Area is a boxed Double: null becomes SQL NULL, while a value such as 12.5 is stored as a
        // REAL.
        if (entity.getAreaInHectares() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAreaInHectares());
        }
        if (entity.getProtectedInd() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProtectedInd());
        }
        if (entity.getTagNumber() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getTagNumber());
        }
        if (entity.getClientNumberId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getClientNumberId());
        }
        if (entity.getOwnerName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getOwnerName());
        }
        // Both ownership figures are bound as doubles, and findByPoint and all read them back with
        // getDouble, so the write side and the read side must keep the same type.
        if (entity.getPercentOwnership() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getPercentOwnership());
        }
        if (entity.getNumberOfOwners() == null) {
          statement.bindNull(17);
        } else {
          statement.bindDouble(17, entity.getNumberOfOwners());
        }
        if (entity.getTerminationDate() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getTerminationDate());
        }
        if (entity.getTerminationTypeDescription() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getTerminationTypeDescription());
        }
        // Geometry has no null branch, so the entity must supply a non-null GeoJSON string; a null
        // here would fail the insert and, inside upsertAll, roll back the batch.
        statement.bindString(20, entity.getGeometryGeoJson());
        // The four bounding-box edges are primitives, always bound; findByPoint filters on exactly
        // these columns, so they must hold the claim's real extent for point lookups to find it.
        statement.bindDouble(21, entity.getBboxMinLon());
        statement.bindDouble(22, entity.getBboxMinLat());
        statement.bindDouble(23, entity.getBboxMaxLon());
        statement.bindDouble(24, entity.getBboxMaxLat());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so executing this removes every row in the table.
        final String _query = "DELETE FROM placer_claims";
        return _query;
      }
    };
  }

  // Inserts or replaces all given claims as one unit: if any row fails, setTransactionSuccessful
  // is skipped and the finally block rolls everything back, so the table never holds half a batch.
  // An empty list opens and commits a transaction that changes nothing.
  @Override
  public void upsertAll(@NonNull final List<ClaimEntity> claims) {
    // Room's check that this blocking write is not issued inside a suspending transaction; it runs
    // before beginTransaction so a misuse fails before any lock is taken.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfClaimEntity.insert(claims);
      __db.setTransactionSuccessful();
    } finally {
      // Always runs; it commits only if setTransactionSuccessful was reached and otherwise rolls
      // back, then rethrows whatever was thrown.
      __db.endTransaction();
    }
  }

  // Deletes all claims in a single transaction; typical use before reloading data with upsertAll,
  // though the two calls are separate transactions here, so a reader between them can see an empty
  // table.
  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction, and the outer finally releases it even if
    // beginning the transaction or the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        // The returned count of deleted rows is discarded; callers that need it can call count
        // before clearing.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  // Returns claims whose bounding box contains the point, edges included. Example: a box with lon
  // -123 to -122 and lat 49 to 50 matches (-122.5, 49.5) and also (-122.0, 49.0) on its corner,
  // but not (-121.9, 49.5). Only the box is tested, not the polygon in geometryGeoJson, so a point
  // inside the box but outside the shape still matches; an empty list means no box contains the
  // point.
  @Override
  @NonNull
  public List<ClaimEntity> findByPoint(final double lon, final double lat) {
    // Placeholders 1 and 2 both take the longitude and 3 and 4 both take the latitude, in that
    // order, which the binds below must follow.
    final String _sql = "\n"
            + "        SELECT * FROM placer_claims\n"
            + "        WHERE bboxMinLon <= ? AND bboxMaxLon >= ?\n"
            + "          AND bboxMinLat <= ? AND bboxMaxLat >= ?\n"
            + "        ";
    // Borrows a pooled query sized for four arguments; it must be released in the finally block,
    // or the pool entry is never returned.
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
    // false means the cursor is read directly and not copied first, and null means no cancellation
    // signal, so the query runs until it finishes.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so the mapping does not
      // depend on the order SELECT * returns; a missing column throws at this point, before any
      // row is read.
      final int _cursorIndexOfTenureNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureNumberId");
      final int _cursorIndexOfClaimName = CursorUtil.getColumnIndexOrThrow(_cursor, "claimName");
      final int _cursorIndexOfTenureTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureTypeCode");
      final int _cursorIndexOfTenureTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureTypeDescription");
      final int _cursorIndexOfTenureSubTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureSubTypeCode");
      final int _cursorIndexOfTenureSubTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureSubTypeDescription");
      final int _cursorIndexOfTitleTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "titleTypeCode");
      final int _cursorIndexOfTitleTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "titleTypeDescription");
      final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
      final int _cursorIndexOfGoodToDate = CursorUtil.getColumnIndexOrThrow(_cursor, "goodToDate");
      final int _cursorIndexOfAreaInHectares = CursorUtil.getColumnIndexOrThrow(_cursor, "areaInHectares");
      final int _cursorIndexOfProtectedInd = CursorUtil.getColumnIndexOrThrow(_cursor, "protectedInd");
      final int _cursorIndexOfTagNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNumber");
      final int _cursorIndexOfClientNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientNumberId");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerName");
      final int _cursorIndexOfPercentOwnership = CursorUtil.getColumnIndexOrThrow(_cursor, "percentOwnership");
      final int _cursorIndexOfNumberOfOwners = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfOwners");
      final int _cursorIndexOfTerminationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "terminationDate");
      final int _cursorIndexOfTerminationTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "terminationTypeDescription");
      final int _cursorIndexOfGeometryGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geometryGeoJson");
      final int _cursorIndexOfBboxMinLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLon");
      final int _cursorIndexOfBboxMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLat");
      final int _cursorIndexOfBboxMaxLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLon");
      final int _cursorIndexOfBboxMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLat");
      // Pre-sizing with the row count avoids growth while filling; with no matching rows the
      // result is an empty list, never null.
      final List<ClaimEntity> _result = new ArrayList<ClaimEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ClaimEntity _item;
        final long _tmpTenureNumberId;
        // Read without an isNull check, matching the insert side, which always binds this column.
        _tmpTenureNumberId = _cursor.getLong(_cursorIndexOfTenureNumberId);
        final String _tmpClaimName;
        // Each nullable text column is tested with isNull first, so SQL NULL comes back as Java
        // null and not as an empty string.
        if (_cursor.isNull(_cursorIndexOfClaimName)) {
          _tmpClaimName = null;
        } else {
          _tmpClaimName = _cursor.getString(_cursorIndexOfClaimName);
        }
        final String _tmpTenureTypeCode;
        if (_cursor.isNull(_cursorIndexOfTenureTypeCode)) {
          _tmpTenureTypeCode = null;
        } else {
          _tmpTenureTypeCode = _cursor.getString(_cursorIndexOfTenureTypeCode);
        }
        final String _tmpTenureTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTenureTypeDescription)) {
          _tmpTenureTypeDescription = null;
        } else {
          _tmpTenureTypeDescription = _cursor.getString(_cursorIndexOfTenureTypeDescription);
        }
        final String _tmpTenureSubTypeCode;
        if (_cursor.isNull(_cursorIndexOfTenureSubTypeCode)) {
          _tmpTenureSubTypeCode = null;
        } else {
          _tmpTenureSubTypeCode = _cursor.getString(_cursorIndexOfTenureSubTypeCode);
        }
        final String _tmpTenureSubTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTenureSubTypeDescription)) {
          _tmpTenureSubTypeDescription = null;
        } else {
          _tmpTenureSubTypeDescription = _cursor.getString(_cursorIndexOfTenureSubTypeDescription);
        }
        final String _tmpTitleTypeCode;
        if (_cursor.isNull(_cursorIndexOfTitleTypeCode)) {
          _tmpTitleTypeCode = null;
        } else {
          _tmpTitleTypeCode = _cursor.getString(_cursorIndexOfTitleTypeCode);
        }
        final String _tmpTitleTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTitleTypeDescription)) {
          _tmpTitleTypeDescription = null;
        } else {
          _tmpTitleTypeDescription = _cursor.getString(_cursorIndexOfTitleTypeDescription);
        }
        // Nullable integer columns go into boxed Long so an absent date stays null; a primitive
        // long could not represent the missing value.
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
        final String _tmpOwnerName;
        if (_cursor.isNull(_cursorIndexOfOwnerName)) {
          _tmpOwnerName = null;
        } else {
          _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        }
        final Double _tmpPercentOwnership;
        if (_cursor.isNull(_cursorIndexOfPercentOwnership)) {
          _tmpPercentOwnership = null;
        } else {
          _tmpPercentOwnership = _cursor.getDouble(_cursorIndexOfPercentOwnership);
        }
        // Read as Double to match the bindDouble used for this column on insert.
        final Double _tmpNumberOfOwners;
        if (_cursor.isNull(_cursorIndexOfNumberOfOwners)) {
          _tmpNumberOfOwners = null;
        } else {
          _tmpNumberOfOwners = _cursor.getDouble(_cursorIndexOfNumberOfOwners);
        }
        final Long _tmpTerminationDate;
        if (_cursor.isNull(_cursorIndexOfTerminationDate)) {
          _tmpTerminationDate = null;
        } else {
          _tmpTerminationDate = _cursor.getLong(_cursorIndexOfTerminationDate);
        }
        final String _tmpTerminationTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTerminationTypeDescription)) {
          _tmpTerminationTypeDescription = null;
        } else {
          _tmpTerminationTypeDescription = _cursor.getString(_cursorIndexOfTerminationTypeDescription);
        }
        final String _tmpGeometryGeoJson;
        // Geometry and the four bounding-box edges are read with no null checks, mirroring bind,
        // which always writes them.
        _tmpGeometryGeoJson = _cursor.getString(_cursorIndexOfGeometryGeoJson);
        final double _tmpBboxMinLon;
        _tmpBboxMinLon = _cursor.getDouble(_cursorIndexOfBboxMinLon);
        final double _tmpBboxMinLat;
        _tmpBboxMinLat = _cursor.getDouble(_cursorIndexOfBboxMinLat);
        final double _tmpBboxMaxLon;
        _tmpBboxMaxLon = _cursor.getDouble(_cursorIndexOfBboxMaxLon);
        final double _tmpBboxMaxLat;
        _tmpBboxMaxLat = _cursor.getDouble(_cursorIndexOfBboxMaxLat);
        // Constructor arguments follow the same 24-column order as the insert list; a column added
        // to one place but not here would shift every later value.
        _item = new ClaimEntity(_tmpTenureNumberId,_tmpClaimName,_tmpTenureTypeCode,_tmpTenureTypeDescription,_tmpTenureSubTypeCode,_tmpTenureSubTypeDescription,_tmpTitleTypeCode,_tmpTitleTypeDescription,_tmpIssueDate,_tmpGoodToDate,_tmpAreaInHectares,_tmpProtectedInd,_tmpTagNumber,_tmpClientNumberId,_tmpOwnerName,_tmpPercentOwnership,_tmpNumberOfOwners,_tmpTerminationDate,_tmpTerminationTypeDescription,_tmpGeometryGeoJson,_tmpBboxMinLon,_tmpBboxMinLat,_tmpBboxMaxLon,_tmpBboxMaxLat);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even when mapping throws, so failed
      // reads do not leak cursors or pooled queries.
      _cursor.close();
      _statement.release();
    }
  }

  // Loads every claim with the same row mapping as findByPoint but no filter; the whole table,
  // including each geometry string, is held in memory at once, so cost grows with table size.
  @Override
  @NonNull
  public List<ClaimEntity> all() {
    final String _sql = "SELECT * FROM placer_claims";
    // Zero argument slots, since the statement has no placeholders; the query is still pooled and
    // must be released.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTenureNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureNumberId");
      final int _cursorIndexOfClaimName = CursorUtil.getColumnIndexOrThrow(_cursor, "claimName");
      final int _cursorIndexOfTenureTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureTypeCode");
      final int _cursorIndexOfTenureTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureTypeDescription");
      final int _cursorIndexOfTenureSubTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureSubTypeCode");
      final int _cursorIndexOfTenureSubTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "tenureSubTypeDescription");
      final int _cursorIndexOfTitleTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "titleTypeCode");
      final int _cursorIndexOfTitleTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "titleTypeDescription");
      final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
      final int _cursorIndexOfGoodToDate = CursorUtil.getColumnIndexOrThrow(_cursor, "goodToDate");
      final int _cursorIndexOfAreaInHectares = CursorUtil.getColumnIndexOrThrow(_cursor, "areaInHectares");
      final int _cursorIndexOfProtectedInd = CursorUtil.getColumnIndexOrThrow(_cursor, "protectedInd");
      final int _cursorIndexOfTagNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNumber");
      final int _cursorIndexOfClientNumberId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientNumberId");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerName");
      final int _cursorIndexOfPercentOwnership = CursorUtil.getColumnIndexOrThrow(_cursor, "percentOwnership");
      final int _cursorIndexOfNumberOfOwners = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfOwners");
      final int _cursorIndexOfTerminationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "terminationDate");
      final int _cursorIndexOfTerminationTypeDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "terminationTypeDescription");
      final int _cursorIndexOfGeometryGeoJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geometryGeoJson");
      final int _cursorIndexOfBboxMinLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLon");
      final int _cursorIndexOfBboxMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMinLat");
      final int _cursorIndexOfBboxMaxLon = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLon");
      final int _cursorIndexOfBboxMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "bboxMaxLat");
      // Sized to the full row count; an empty table yields an empty list.
      final List<ClaimEntity> _result = new ArrayList<ClaimEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ClaimEntity _item;
        final long _tmpTenureNumberId;
        _tmpTenureNumberId = _cursor.getLong(_cursorIndexOfTenureNumberId);
        final String _tmpClaimName;
        if (_cursor.isNull(_cursorIndexOfClaimName)) {
          _tmpClaimName = null;
        } else {
          _tmpClaimName = _cursor.getString(_cursorIndexOfClaimName);
        }
        final String _tmpTenureTypeCode;
        if (_cursor.isNull(_cursorIndexOfTenureTypeCode)) {
          _tmpTenureTypeCode = null;
        } else {
          _tmpTenureTypeCode = _cursor.getString(_cursorIndexOfTenureTypeCode);
        }
        final String _tmpTenureTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTenureTypeDescription)) {
          _tmpTenureTypeDescription = null;
        } else {
          _tmpTenureTypeDescription = _cursor.getString(_cursorIndexOfTenureTypeDescription);
        }
        final String _tmpTenureSubTypeCode;
        if (_cursor.isNull(_cursorIndexOfTenureSubTypeCode)) {
          _tmpTenureSubTypeCode = null;
        } else {
          _tmpTenureSubTypeCode = _cursor.getString(_cursorIndexOfTenureSubTypeCode);
        }
        final String _tmpTenureSubTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTenureSubTypeDescription)) {
          _tmpTenureSubTypeDescription = null;
        } else {
          _tmpTenureSubTypeDescription = _cursor.getString(_cursorIndexOfTenureSubTypeDescription);
        }
        final String _tmpTitleTypeCode;
        if (_cursor.isNull(_cursorIndexOfTitleTypeCode)) {
          _tmpTitleTypeCode = null;
        } else {
          _tmpTitleTypeCode = _cursor.getString(_cursorIndexOfTitleTypeCode);
        }
        final String _tmpTitleTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTitleTypeDescription)) {
          _tmpTitleTypeDescription = null;
        } else {
          _tmpTitleTypeDescription = _cursor.getString(_cursorIndexOfTitleTypeDescription);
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
        final String _tmpOwnerName;
        if (_cursor.isNull(_cursorIndexOfOwnerName)) {
          _tmpOwnerName = null;
        } else {
          _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        }
        final Double _tmpPercentOwnership;
        if (_cursor.isNull(_cursorIndexOfPercentOwnership)) {
          _tmpPercentOwnership = null;
        } else {
          _tmpPercentOwnership = _cursor.getDouble(_cursorIndexOfPercentOwnership);
        }
        final Double _tmpNumberOfOwners;
        if (_cursor.isNull(_cursorIndexOfNumberOfOwners)) {
          _tmpNumberOfOwners = null;
        } else {
          _tmpNumberOfOwners = _cursor.getDouble(_cursorIndexOfNumberOfOwners);
        }
        final Long _tmpTerminationDate;
        if (_cursor.isNull(_cursorIndexOfTerminationDate)) {
          _tmpTerminationDate = null;
        } else {
          _tmpTerminationDate = _cursor.getLong(_cursorIndexOfTerminationDate);
        }
        final String _tmpTerminationTypeDescription;
        if (_cursor.isNull(_cursorIndexOfTerminationTypeDescription)) {
          _tmpTerminationTypeDescription = null;
        } else {
          _tmpTerminationTypeDescription = _cursor.getString(_cursorIndexOfTerminationTypeDescription);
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
        // Same 24-argument order as the insert column list and the findByPoint mapping; both
        // places must change together.
        _item = new ClaimEntity(_tmpTenureNumberId,_tmpClaimName,_tmpTenureTypeCode,_tmpTenureTypeDescription,_tmpTenureSubTypeCode,_tmpTenureSubTypeDescription,_tmpTitleTypeCode,_tmpTitleTypeDescription,_tmpIssueDate,_tmpGoodToDate,_tmpAreaInHectares,_tmpProtectedInd,_tmpTagNumber,_tmpClientNumberId,_tmpOwnerName,_tmpPercentOwnership,_tmpNumberOfOwners,_tmpTerminationDate,_tmpTerminationTypeDescription,_tmpGeometryGeoJson,_tmpBboxMinLon,_tmpBboxMinLat,_tmpBboxMaxLon,_tmpBboxMaxLat);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the number of stored claims as an int through a single aggregate query.
  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM placer_claims";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row even for an empty table, giving 0; the else branch only
      // guards a cursor that unexpectedly has no row.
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

  // Returns an empty list: every column maps directly to an SQLite integer, real or text type, so
  // no type converters are needed to read or write a ClaimEntity.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
