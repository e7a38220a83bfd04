/*
 * Holds one key mapping as a bean: a key code, an action type and a display title, which Jackson 1
 * and Jackson 2 both serialize as KeyCode, KeyAction and KeyActionTitle. Several actions are
 * stored as one string of JSON objects joined by '|'. toJsonString(IKeyAction[]) writes that
 * string, and parse reads it back with one fromJsonString call per piece. The action type is never
 * null and defaults to None, so getLevelValue and hasKeyAction compare it directly.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.excel.utils.Jackson2Helper;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

public class DefaultKeyAction implements IKeyAction {
    /**
     * Shared zero-length result that parse returns for null or empty input.
     */
    static final DefaultKeyAction[] Empty = new DefaultKeyAction[0];

    @JsonProperty("KeyCode")
    @com.fasterxml.jackson.annotation.JsonProperty("KeyCode")
    public String getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(String value) {
        // Null or empty input is ignored and the current code is kept. Otherwise only the text
        // before the first space is stored, so "A01 Revenue" becomes "A01"; this also strips the
        // code-space-title form that toString builds.
        if (!StringUtils.isEmpty(value)) {
            int i = value.indexOf(" ");
            if (i != -1) {
                value = value.substring(0, i);
            }
            keyCode = value;
        }

    }

    @JsonProperty("KeyAction")
    @com.fasterxml.jackson.annotation.JsonProperty("KeyAction")
    public KeyActionType getKeyAction() {
        return keyAction;
    }

    public void setKeyAction(KeyActionType value) {
        // Null becomes None, so getKeyAction never returns null.
        keyAction = value == null ? KeyActionType.None : value;
    }


    private KeyActionType keyAction = KeyActionType.None;
    private String keyCode;
    private String keyActionTitle;

    @JsonProperty("KeyActionTitle")
    @com.fasterxml.jackson.annotation.JsonProperty("KeyActionTitle")
    public String getKeyActionTitle() {
        return keyActionTitle;
    }

    public void setKeyActionTitle(String value) {
        keyActionTitle = value;
    }

    @JsonProperty("OtherActions")
    public DefaultKeyAction[] getOtherActions() {
        return null;
    }

    public void setOtherActions(DefaultKeyAction[] value) {

    }

    public String toString() {
        // A null code or title is written as the text "null".
        return new StringBuilder(String.valueOf(keyCode)).append(" ").append(keyActionTitle).toString();

    }

    public static DefaultKeyAction fromJsonString(String input) {
        if (!StringUtils.isEmpty(input))
            return Jackson2Helper.readValue(input, DefaultKeyAction.class);
        return null;
    }

    public String toJsonString() {
        return Jackson2Helper.fromObject(this);
    }

    public static String toJsonString(IKeyAction[] keyActions) {
        // A null or empty array gives null, not an empty string.
        if (keyActions == null || keyActions.length == 0)
            return null;
        // A single DefaultKeyAction is written with no separator. Otherwise each entry is cast, so
        // any other IKeyAction type throws ClassCastException; null entries are skipped and the
        // pieces are joined with '|'.
        if (keyActions.length == 1 && keyActions[0] instanceof DefaultKeyAction) {
            return ((DefaultKeyAction) keyActions[0]).toJsonString();
        }
        StringBuilder sb = new StringBuilder();
        for (IKeyAction ka : keyActions) {
            DefaultKeyAction dka = (DefaultKeyAction) ka;
            if (dka == null)
                continue;
            if (sb.length() != 0)
                sb.append("|");
            sb.append(dka.toJsonString());
        }
        return sb.toString();
    }


    public static DefaultKeyAction[] parse(String input) {
        if (StringUtils.isEmpty(input))
            return Empty;
        // StringUtils.split drops empty pieces, so "a||b" gives two items. An item that fails to
        // parse is logged and skipped, and the rest are still read.
        String[] items = StringUtils.split(input, '|');
        List<DefaultKeyAction> list = new ArrayList<DefaultKeyAction>();
        for (String item : items) {
            try {
                list.add(fromJsonString(item));
            } catch (Exception ex) {
                LogWatch.error(ex + " 无效的JSON格式：" + item);
            }
        }
        // Returns null, not Empty, when no item was added.
        return list.size() == 0 ? null : list.toArray(new DefaultKeyAction[list.size()]);
    }


    @Override
    public IKeyAction getLevelValue(int level) {
        // Returns this when the action type's value level is at least the requested level, and
        // null otherwise.
        if (getKeyAction().getValueLevel() >= level) {
            return this;
        }
        return null;
    }

    @Override
    public boolean hasKeyAction(KeyActionType keyActionType) {
        // A null type never matches. Otherwise the action's own type is checked first, then each
        // entry of getOtherActions when that returns an array.
        if (keyActionType == null) return false;
        if (getKeyAction() == keyActionType) {
            return true;
        }
        DefaultKeyAction[] otherActions = getOtherActions();
        if (otherActions != null) {
            for (final DefaultKeyAction it : otherActions) {
                if (it.getKeyAction() == keyActionType) {
                    return true;
                }
            }
        }
        return false;
    }
}
