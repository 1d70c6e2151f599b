/*
 * Holds four connection attributes (a reliability flag, two 64-bit identifiers and a connected
 * flag) as an Apache Thrift struct that can be written to and read from Thrift protocols. Each
 * value has a matching bit in a one-byte isset bitfield: setters turn the bit on and unset methods
 * turn it off. The tuple scheme and compareTo consult those bits, while equals, hashCode and
 * toString look only at the values. read and write pick a scheme object from a static map keyed by
 * the protocol's scheme class; the standard scheme writes every field with its id and type, and
 * the tuple scheme writes a 4-bit presence mask followed by only the set fields. Java
 * serialization is routed through the compact protocol, and a separate rawBody array rides on the
 * object without taking part in copying, comparison or any serialization.
 */
package RenleVia.ConnectionContext;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class ConnectionContext implements TBase<ConnectionContext, ConnectionContext._Fields>, java.io.Serializable, Cloneable, Comparable<ConnectionContext> {
    /**
     * Struct name handed to writeStructBegin by the standard scheme.
     */
    private static final TStruct STRUCT_DESC = new TStruct("ConnectionContext");

    /**
     * Each descriptor pairs a field name with its wire type and id 1 to 4; these ids must agree
     * with _Fields and with the case labels in the standard read, or written fields would be
     * skipped when read back.
     */
    private static final TField RELIABLE_FIELD_DESC = new TField("reliable", TType.BOOL, (short)1);
    private static final TField CONNECTION_ID_FIELD_DESC = new TField("connectionID", TType.I64, (short)2);
    private static final TField INVOKE_ID_FIELD_DESC = new TField("invokeID", TType.I64, (short)3);
    private static final TField IS_CONNECTED_FIELD_DESC = new TField("isConnected", TType.BOOL, (short)4);

    /**
     * Keyed by the class a protocol returns from getScheme(); the static block below fills it with
     * the standard and tuple factories, and read and write look their scheme up here on every
     * call.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<>();

    /**
     * The four value fields are public, so code may assign them directly; direct assignment leaves
     * the isset bit untouched, which changes what the tuple scheme writes and how compareTo orders
     * the object.
     */
    public boolean reliable;
    public long connectionID;
    public long invokeID;
    public boolean isConnected;

    /**
     * Not a Thrift field: it has no descriptor or isset bit, is not copied by the copy
     * constructor, and is ignored by equals, hashCode, compareTo, toString, both schemes and Java
     * serialization, so a deserialized object has it null. The setter keeps the given array
     * reference as is.
     */
    private byte[] rawBody;
    public byte[] getRawBody() {
        return rawBody;
    }

    public void setRawBody(byte[] rawBody) {
        this.rawBody = rawBody;
    }


    /** The set of fields this class holds */
    public enum _Fields implements TFieldIdEnum {
        RELIABLE((short)1, "reliable"),
        CONNECTION_ID((short)2, "connectionID"),
        INVOKE_ID((short)3, "invokeID"),
        IS_CONNECTED((short)4, "isConnected");

        /**
         * Filled by the static block at the end of the enum, which runs after all four constants
         * exist; findByName returns null for any name not among the four.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        /**
         * Any id outside 1 to 4, such as 0 or 5, yields null; fieldForId passes that null straight
         * to its caller.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch(fieldId) {
                case 1:
                    return RELIABLE;
                case 2:
                    return CONNECTION_ID;
                case 3:
                    return INVOKE_ID;
                case 4:
                    return IS_CONNECTED;
                default:
                    return null;
            }
        }
        /**
         * Same lookup as findByThriftId but turns a miss into an exception, e.g. id 7 gives "Field
         * 7 doesn't exist!".
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        public static _Fields findByName(String name) {
            return byName.get(name);
        }
        private final short _thriftId;

        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
        static {
            // allOf walks the constants in declaration order; the four names are distinct, so no
            // entry overwrites another.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

    }

    // isset id assignments
    private static final int __RELIABLE_ISSET_ID = 0;
    /**
     * Each constant is a bit position in __isset_bitfield, counted from the low bit. For example,
     * after setReliable and setInvokeID the byte holds 1 + 4 = 5.
     */
    private static final int __CONNECTIONID_ISSET_ID = 1;
    private static final int __INVOKEID_ISSET_ID = 2;
    private static final int __ISCONNECTED_ISSET_ID = 3;
    /**
     * Starts at 0, so a newly built object reports every field as unset; only the low four bits
     * are used.
     */
    private byte __isset_bitfield = 0;
    /**
     * Per-field metadata, read-only after the static initializer below has run.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        // Only these two scheme classes have entries, so read and write find a scheme only for
        // protocols reporting one of them.
        schemes.put(StandardScheme.class, new ConnectionContextStandardSchemeFactory());
        schemes.put(TupleScheme.class, new ConnectionContextTupleSchemeFactory());
    }

    static {
        // EnumMap keeps entries in _Fields order. All four fields carry the DEFAULT requirement,
        // so none is mandatory. The finished map is wrapped as unmodifiable and registered with
        // FieldMetaData so Thrift's lookup by struct class can find it.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.RELIABLE, new FieldMetaData("reliable", org.apache.thrift.TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.CONNECTION_ID, new FieldMetaData("connectionID", org.apache.thrift.TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.INVOKE_ID, new FieldMetaData("invokeID", org.apache.thrift.TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.IS_CONNECTED, new FieldMetaData("isConnected", org.apache.thrift.TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(ConnectionContext.class, metaDataMap);
    }

    /**
     * Values stay at Java defaults (false and 0) and all isset bits stay clear, so the tuple
     * scheme writes only an empty mask for such an object.
     */
    public ConnectionContext() {
    }

    /**
     * Assigns every value and marks every field set, so both schemes write all four fields.
     */
    public ConnectionContext(
            boolean reliable,
            long connectionID,
            long invokeID,
            boolean isConnected)
    {
        this();
        this.reliable = reliable;
        setReliableIsSet(true);
        this.connectionID = connectionID;
        setConnectionIDIsSet(true);
        this.invokeID = invokeID;
        setInvokeIDIsSet(true);
        this.isConnected = isConnected;
        setIsConnectedIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public ConnectionContext(ConnectionContext other) {
        // Copying the bitfield keeps the isset state identical to the source; rawBody is not
        // copied and stays null in the new object.
        __isset_bitfield = other.__isset_bitfield;
        this.reliable = other.reliable;
        this.connectionID = other.connectionID;
        this.invokeID = other.invokeID;
        this.isConnected = other.isConnected;
    }

    public ConnectionContext deepCopy() {
        // Delegates to the copy constructor, so the result shares the values and flags but has a
        // null rawBody.
        return new ConnectionContext(this);
    }

    public void clear() {
        // Each field goes back to its default value with its flag cleared; rawBody is left as it
        // was.
        setReliableIsSet(false);
        this.reliable = false;
        setConnectionIDIsSet(false);
        this.connectionID = 0;
        setInvokeIDIsSet(false);
        this.invokeID = 0;
        setIsConnectedIsSet(false);
        this.isConnected = false;
    }

    public boolean isReliable() {
        return this.reliable;
    }

    public ConnectionContext setReliable(boolean reliable) {
        this.reliable = reliable;
        setReliableIsSet(true);
        // Returning this lets setters be chained, e.g. new
        // ConnectionContext().setReliable(true).setInvokeID(9).
        return this;
    }

    public void unsetReliable() {
        // Clears only the flag; the stored value stays. After setReliable(true) then
        // unsetReliable(), isReliable() still returns true while isSetReliable() returns false.
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __RELIABLE_ISSET_ID);
    }

    /** Returns true if field reliable is set (has been assigned a value) and false otherwise */
    public boolean isSetReliable() {
        return EncodingUtils.testBit(__isset_bitfield, __RELIABLE_ISSET_ID);
    }

    public void setReliableIsSet(boolean value) {
        // Sets or clears bit 0 according to value and leaves the other three flags unchanged.
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __RELIABLE_ISSET_ID, value);
    }

    public long getConnectionID() {
        return this.connectionID;
    }

    public ConnectionContext setConnectionID(long connectionID) {
        this.connectionID = connectionID;
        setConnectionIDIsSet(true);
        return this;
    }

    public void unsetConnectionID() {
        // Clears bit 1 only; connectionID keeps its value and still appears in equals, hashCode
        // and toString.
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CONNECTIONID_ISSET_ID);
    }

    /** Returns true if field connectionID is set (has been assigned a value) and false otherwise */
    public boolean isSetConnectionID() {
        return EncodingUtils.testBit(__isset_bitfield, __CONNECTIONID_ISSET_ID);
    }

    public void setConnectionIDIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CONNECTIONID_ISSET_ID, value);
    }

    public long getInvokeID() {
        return this.invokeID;
    }

    public ConnectionContext setInvokeID(long invokeID) {
        this.invokeID = invokeID;
        setInvokeIDIsSet(true);
        return this;
    }

    public void unsetInvokeID() {
        // Clears bit 2 only; the tuple scheme will then omit invokeID, while the standard scheme
        // still writes it.
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __INVOKEID_ISSET_ID);
    }

    /** Returns true if field invokeID is set (has been assigned a value) and false otherwise */
    public boolean isSetInvokeID() {
        return EncodingUtils.testBit(__isset_bitfield, __INVOKEID_ISSET_ID);
    }

    public void setInvokeIDIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __INVOKEID_ISSET_ID, value);
    }

    public boolean isIsConnected() {
        return this.isConnected;
    }

    public ConnectionContext setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
        setIsConnectedIsSet(true);
        return this;
    }

    public void unsetIsConnected() {
        // Clears bit 3 only; isConnected keeps its stored value.
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ISCONNECTED_ISSET_ID);
    }

    /** Returns true if field isConnected is set (has been assigned a value) and false otherwise */
    public boolean isSetIsConnected() {
        return EncodingUtils.testBit(__isset_bitfield, __ISCONNECTED_ISSET_ID);
    }

    public void setIsConnectedIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ISCONNECTED_ISSET_ID, value);
    }

    public void setFieldValue(_Fields field, Object value) {
        // A null value unsets the field but leaves its old value in place. Non-null values must be
        // a Boolean for the two flags and a Long for the two ids; an Integer passed for
        // CONNECTION_ID throws ClassCastException, because a boxed cast does not widen. A null
        // field throws NullPointerException from the switch.
        switch (field) {
            case RELIABLE:
                if (value == null) {
                    unsetReliable();
                } else {
                    setReliable((Boolean)value);
                }
                break;

            case CONNECTION_ID:
                if (value == null) {
                    unsetConnectionID();
                } else {
                    setConnectionID((Long)value);
                }
                break;

            case INVOKE_ID:
                if (value == null) {
                    unsetInvokeID();
                } else {
                    setInvokeID((Long)value);
                }
                break;

            case IS_CONNECTED:
                if (value == null) {
                    unsetIsConnected();
                } else {
                    setIsConnected((Boolean)value);
                }
                break;

        }
    }

    public Object getFieldValue(_Fields field) {
        // Returns the boxed current value whether or not the field is set; after unsetInvokeID the
        // old id is still returned. A null field throws NullPointerException from the switch.
        switch (field) {
            case RELIABLE:
                return Boolean.valueOf(isReliable());

            case CONNECTION_ID:
                return Long.valueOf(getConnectionID());

            case INVOKE_ID:
                return Long.valueOf(getInvokeID());

            case IS_CONNECTED:
                return Boolean.valueOf(isIsConnected());

        }
        throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
        // Unlike getFieldValue, a null field is rejected explicitly with IllegalArgumentException
        // before the switch.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case RELIABLE:
                return isSetReliable();
            case CONNECTION_ID:
                return isSetConnectionID();
            case INVOKE_ID:
                return isSetInvokeID();
            case IS_CONNECTED:
                return isSetIsConnected();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        // instanceof also admits subclasses; everything else, including null, is unequal.
        if (that instanceof ConnectionContext)
            return this.equals((ConnectionContext)that);
        return false;
    }

    public boolean equals(ConnectionContext that) {
        if (that == null)
            return false;

        // Presence is hard-coded true on both sides for every field, so the presence checks always
        // pass and only the four values are compared. Isset bits and rawBody play no part: an
        // object with reliable explicitly set to false equals a fresh one.
        boolean this_present_reliable = true;
        boolean that_present_reliable = true;
        if (this_present_reliable || that_present_reliable) {
            if (!(this_present_reliable && that_present_reliable))
                return false;
            if (this.reliable != that.reliable)
                return false;
        }

        boolean this_present_connectionID = true;
        boolean that_present_connectionID = true;
        if (this_present_connectionID || that_present_connectionID) {
            if (!(this_present_connectionID && that_present_connectionID))
                return false;
            if (this.connectionID != that.connectionID)
                return false;
        }

        boolean this_present_invokeID = true;
        boolean that_present_invokeID = true;
        if (this_present_invokeID || that_present_invokeID) {
            if (!(this_present_invokeID && that_present_invokeID))
                return false;
            if (this.invokeID != that.invokeID)
                return false;
        }

        boolean this_present_isConnected = true;
        boolean that_present_isConnected = true;
        if (this_present_isConnected || that_present_isConnected) {
            if (!(this_present_isConnected && that_present_isConnected))
                return false;
            if (this.isConnected != that.isConnected)
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The list becomes [true, reliable, true, connectionID, true, invokeID, true, isConnected]
        // with boxed values; like equals it uses only the values, so equal objects hash alike.
        List<Object> list = new ArrayList<Object>();

        boolean present_reliable = true;
        list.add(present_reliable);
        if (present_reliable)
            list.add(reliable);

        boolean present_connectionID = true;
        list.add(present_connectionID);
        if (present_connectionID)
            list.add(connectionID);

        boolean present_invokeID = true;
        list.add(present_invokeID);
        if (present_invokeID)
            list.add(invokeID);

        boolean present_isConnected = true;
        list.add(present_isConnected);
        if (present_isConnected)
            list.add(isConnected);

        return list.hashCode();
    }

    @Override
    public int compareTo(ConnectionContext other) {
        // Differing runtime classes, i.e. a subclass, are ordered by class name before any field
        // is examined.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        // Fields are compared in id order, and the first difference decides. Unset sorts before
        // set because Boolean false is less than true. Values are compared only when both flags
        // match and are set. Unlike equals, flags count here, so a fresh object and one with
        // reliable set to false compare non-zero. With equal reliable flags and values,
        // connectionID 5 against 9 returns a negative number.
        lastComparison = Boolean.valueOf(isSetReliable()).compareTo(other.isSetReliable());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetReliable()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.reliable, other.reliable);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetConnectionID()).compareTo(other.isSetConnectionID());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetConnectionID()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.connectionID, other.connectionID);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetInvokeID()).compareTo(other.isSetInvokeID());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetInvokeID()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.invokeID, other.invokeID);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetIsConnected()).compareTo(other.isSetIsConnected());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetIsConnected()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.isConnected, other.isConnected);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    public _Fields fieldForId(int fieldId) {
        // Returns null for ids outside 1 to 4 rather than throwing.
        return _Fields.findByThriftId(fieldId);
    }

    public void read(TProtocol iprot) throws TException {
        // Fills this object in place without clearing it first, so fields missing from the input
        // keep their earlier values and flags.
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        // The scheme is chosen from the protocol's scheme class, so the same object is written
        // differently by tuple and by other protocols.
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
    public String toString() {
        // Prints all four values regardless of isset state. first is false after the first field,
        // so ", " always separates fields, e.g. ConnectionContext(reliable:true, connectionID:7,
        // invokeID:0, isConnected:false).
        StringBuilder sb = new StringBuilder("ConnectionContext(");
        boolean first = true;

        sb.append("reliable:");
        sb.append(this.reliable);
        first = false;
        if (!first) sb.append(", ");
        sb.append("connectionID:");
        sb.append(this.connectionID);
        first = false;
        if (!first) sb.append(", ");
        sb.append("invokeID:");
        sb.append(this.invokeID);
        first = false;
        if (!first) sb.append(", ");
        sb.append("isConnected:");
        sb.append(this.isConnected);
        first = false;
        sb.append(")");
        return sb.toString();
    }

    /**
     * Checks nothing, since no field is required. It is called at the end of the standard read and
     * the start of the standard write, but the tuple scheme does not call it.
     */
    public void validate() throws TException {
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            // Java serialization writes the struct as Thrift compact bytes into the object stream
            // instead of the default field-by-field form; the standard scheme then writes all four
            // fields, and any TException is rethrown as an IOException.
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        try {
            // Java deserialization doesn't call the default constructor, so reset the isset flags here.
            __isset_bitfield = 0;
            // Reads the compact bytes back in place; rawBody is not in the stream and stays null.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    private static class ConnectionContextStandardSchemeFactory implements SchemeFactory {
        /**
         * A new scheme instance is built each time; read and write request one on every call.
         */
        public ConnectionContextStandardScheme getScheme() {
            return new ConnectionContextStandardScheme();
        }
    }

    private static class ConnectionContextStandardScheme extends StandardScheme<ConnectionContext> {

        public void read(org.apache.thrift.protocol.TProtocol iprot, ConnectionContext struct) throws org.apache.thrift.TException {
            org.apache.thrift.protocol.TField schemeField;
            iprot.readStructBegin();
            // Reads field headers until a STOP type arrives. A known id with the expected type
            // stores the value and sets its flag; a wrong type or an unknown id is skipped. For
            // example, field 2 sent as an I32 leaves connectionID and its flag unchanged.
            while (true)
            {
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
                    break;
                }
                switch (schemeField.id) {
                    case 1: // RELIABLE
                        if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
                            struct.reliable = iprot.readBool();
                            struct.setReliableIsSet(true);
                        } else {
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2: // CONNECTION_ID
                        if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
                            struct.connectionID = iprot.readI64();
                            struct.setConnectionIDIsSet(true);
                        } else {
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3: // INVOKE_ID
                        if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
                            struct.invokeID = iprot.readI64();
                            struct.setInvokeIDIsSet(true);
                        } else {
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4: // IS_CONNECTED
                        if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
                            struct.isConnected = iprot.readBool();
                            struct.setIsConnectedIsSet(true);
                        } else {
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Called after every field, skipped ones included, to keep the protocol's field
                // framing balanced.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
            // Runs once the whole struct has been read, so any checks see the final field state.
            struct.validate();
        }

        public void write(org.apache.thrift.protocol.TProtocol oprot, ConnectionContext struct) throws org.apache.thrift.TException {
            // All four fields are written whatever their flags, so reading the output back through
            // this scheme marks all four set. The closing writeFieldStop is what ends the read
            // loop above.
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            oprot.writeFieldBegin(RELIABLE_FIELD_DESC);
            oprot.writeBool(struct.reliable);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(CONNECTION_ID_FIELD_DESC);
            oprot.writeI64(struct.connectionID);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(INVOKE_ID_FIELD_DESC);
            oprot.writeI64(struct.invokeID);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(IS_CONNECTED_FIELD_DESC);
            oprot.writeBool(struct.isConnected);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    private static class ConnectionContextTupleSchemeFactory implements SchemeFactory {
        public ConnectionContextTupleScheme getScheme() {
            return new ConnectionContextTupleScheme();
        }
    }

    /**
     * No field ids or types go on the wire, so reader and writer must agree on field order and on
     * the 4-bit mask width.
     */
    private static class ConnectionContextTupleScheme extends TupleScheme<ConnectionContext> {

        @Override
        public void write(org.apache.thrift.protocol.TProtocol prot, ConnectionContext struct) throws org.apache.thrift.TException {
            // The cast requires a TTupleProtocol; any other protocol object throws
            // ClassCastException.
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // Bit i marks field id i + 1. For example, with only connectionID and isConnected set,
            // bits 1 and 3 are on and the mask is followed by one i64 and then one bool.
            BitSet optionals = new BitSet();
            if (struct.isSetReliable()) {
                optionals.set(0);
            }
            if (struct.isSetConnectionID()) {
                optionals.set(1);
            }
            if (struct.isSetInvokeID()) {
                optionals.set(2);
            }
            if (struct.isSetIsConnected()) {
                optionals.set(3);
            }
            // The width 4 must equal the readBitSet(4) in read, or the mask and the values after
            // it would be misread.
            oprot.writeBitSet(optionals, 4);
            // Values follow the mask in bit order, the same order read consumes them in.
            if (struct.isSetReliable()) {
                oprot.writeBool(struct.reliable);
            }
            if (struct.isSetConnectionID()) {
                oprot.writeI64(struct.connectionID);
            }
            if (struct.isSetInvokeID()) {
                oprot.writeI64(struct.invokeID);
            }
            if (struct.isSetIsConnected()) {
                oprot.writeBool(struct.isConnected);
            }
        }

        @Override
        public void read(org.apache.thrift.protocol.TProtocol prot, ConnectionContext struct) throws org.apache.thrift.TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // Each clear bit leaves that field's value and flag as they were before the read, so
            // only the fields the writer had set are overwritten.
            BitSet incoming = iprot.readBitSet(4);
            if (incoming.get(0)) {
                struct.reliable = iprot.readBool();
                struct.setReliableIsSet(true);
            }
            if (incoming.get(1)) {
                struct.connectionID = iprot.readI64();
                struct.setConnectionIDIsSet(true);
            }
            if (incoming.get(2)) {
                struct.invokeID = iprot.readI64();
                struct.setInvokeIDIsSet(true);
            }
            if (incoming.get(3)) {
                struct.isConnected = iprot.readBool();
                struct.setIsConnectedIsSet(true);
            }
        }
    }

}
