// Stand-in for the SM's SNMP v2c agent (UDP 161 on 127.0.0.1): GET, GETNEXT, GETBULK (table walks) and
// SET over the family's data file, whose keys are the app's OID constant names (SnmpConstants,
// EPMPConstants, PTPConstants), a name plus a row index (evalFrequency.1) or a dotted OID. Values are
// OctetString unless prefixed int:, ticks: or ip:. Requests with another community get no answer, as
// from a radio. SETs are stored, and the few state changes the app's flows wait for follow them.
package standin.radio;

import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.PTPConstants;
import com.dallator.cnArcher.base.snmp.SnmpConstants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Serves SNMP v2c GET, GETNEXT, GETBULK and SET from the radio's key-value state. It maps each key
 * to an OID through the app's constant classes, and after each SET it passes the key to Flows so
 * that scheduled state changes follow.
 */
final class SnmpAgent implements CommandResponder {

    private final Radio radio;
    private final Snmp snmp;
    /** OID constant names of the family, most specific class first. */
    private final Map<String, OID> names = new LinkedHashMap<>();
    /** Every SNMP value of the data file by OID, in walk order, with its key there. */
    private final TreeMap<OID, String> keys = new TreeMap<>();

    SnmpAgent(Radio radio) throws IOException {
        this.radio = radio;
        List<Class<?>> classes = "ePMP".equals(radio.family) ? List.of(EPMPConstants.class)
                : "PTP".equals(radio.family) ? List.of(PTPConstants.class, SnmpConstants.class)
                : List.of(SnmpConstants.class);
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == OID.class) {
                    try {
                        f.setAccessible(true);
                        names.putIfAbsent(f.getName(), (OID) f.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        for (String key : radio.all().keySet()) {
            OID oid = toOid(key);
            if (oid != null) keys.put(oid, key);
        }
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(Radio.LOCALHOST + "/" + radio.get("snmp.port"))));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    void close() {
        try {
            snmp.close();
        } catch (IOException ignored) {
        }
    }

    /** "sessionStatus" or "evalFrequency.2" or "1.3.6.1.2.1.1.5.0"; null for a key that names no OID. */
    private OID toOid(String key) {
        if (Character.isDigit(key.charAt(0))) return new OID(key);
        int dot = key.indexOf('.');
        OID base = names.get(dot < 0 ? key : key.substring(0, dot));
        if (base == null) return null;
        OID oid = new OID(base);
        return dot < 0 ? oid : oid.append(key.substring(dot + 1));
    }

    /** Key for an OID the data file lacks: the longest constant it starts with, plus the rest. */
    private String toKey(OID oid) {
        String best = oid.toDottedString();
        int bestSize = 0;
        for (Map.Entry<String, OID> e : names.entrySet()) {
            OID base = e.getValue();
            if (base.size() > bestSize && oid.startsWith(base)) {
                bestSize = base.size();
                best = e.getKey() + (oid.size() > base.size()
                        ? "." + new OID(Arrays.copyOfRange(oid.getValue(), base.size(), oid.size())).toDottedString() : "");
            }
        }
        return best;
    }

    static Variable decode(String text) {
        if (text.startsWith("int:")) return new Integer32(Integer.parseInt(text.substring(4).trim()));
        if (text.startsWith("ticks:")) return new TimeTicks(Long.parseLong(text.substring(6).trim()));
        if (text.startsWith("ip:")) return new IpAddress(text.substring(3).trim());
        return new OctetString(text);
    }

    static String encode(Variable v) {
        if (v instanceof Integer32) return "int:" + v.toInt();
        if (v instanceof TimeTicks) return "ticks:" + v.toLong();
        if (v instanceof IpAddress) return "ip:" + v;
        return v.toString();
    }

    private synchronized Variable value(OID oid) {
        String key = keys.get(oid);
        // Any OID without a key gets noSuchObject here. A standard agent gives noSuchInstance when
        // the object exists but the row does not.
        return key == null ? Null.noSuchObject : decode(radio.get(key));
    }

    private synchronized VariableBinding next(OID oid) {
        OID next = keys.higherKey(oid);
        return next == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(next, value(next));
    }

    String read(String key) {
        return radio.get(key);
    }

    /** Stores a value under its key, as a SET from the app does. */
    synchronized void write(String key, String value) {
        OID oid = toOid(key);
        if (oid != null) keys.put(oid, key);
        radio.put(key, value);
    }

    synchronized void remove(String key) {
        OID oid = toOid(key);
        if (oid != null) keys.remove(oid);
        radio.remove(key);
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        Set<String> communities = new LinkedHashSet<>(Arrays.asList(radio.get("snmp.communities").split("\\s*,\\s*")));
        if (request == null || !communities.contains(new String(event.getSecurityName()))) {
            return;
        }
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        List<? extends VariableBinding> vbs = request.getVariableBindings();
        switch (request.getType()) {
            case PDU.GET:
                for (VariableBinding vb : vbs) response.add(new VariableBinding(vb.getOid(), value(vb.getOid())));
                break;
            case PDU.GETNEXT:
                for (VariableBinding vb : vbs) response.add(next(vb.getOid()));
                break;
            case PDU.GETBULK:
                int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), vbs.size()));
                for (int i = 0; i < nonRepeaters; i++) response.add(next(vbs.get(i).getOid()));
                OID[] last = new OID[vbs.size() - nonRepeaters];
                for (int i = 0; i < last.length; i++) last[i] = vbs.get(nonRepeaters + i).getOid();
                // A max-repetitions of zero or less still gives one round of bindings here, while
                // a standard agent returns no repeated bindings for zero.
                for (int r = 0; r < Math.max(1, request.getMaxRepetitions()) && last.length > 0; r++) {
                    for (int i = 0; i < last.length; i++) {
                        VariableBinding vb = next(last[i]);
                        response.add(vb);
                        last[i] = vb.getOid();
                    }
                }
                break;
            case PDU.SET:
                // Each binding is stored and acted on by itself, with no type or writability check
                // and no error status, and the request's bindings are always echoed. A standard
                // agent rejects read-only or wrongly typed values and applies a SET all or
                // nothing.
                for (VariableBinding vb : vbs) {
                    String key;
                    synchronized (this) {
                        key = keys.containsKey(vb.getOid()) ? keys.get(vb.getOid()) : toKey(vb.getOid());
                    }
                    write(key, encode(vb.getVariable()));
                    response.add(vb);
                    try {
                        Flows.onSet(radio, this, key, vb.getVariable().toString(), vb.getOid().toDottedString());
                    } catch (RuntimeException e) {
                        System.err.println("radio stand-in: " + key + " set, state not moved: " + e);
                    }
                }
                break;
            default:
                return;
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            System.err.println("radio stand-in: SNMP reply failed: " + e);
        }
    }
}
