/*
 * Turns Journal snapshots into the JSON payload strings used by export records. Each public method
 * chains a JsonObjectBuilder, which emits keys in call order with commas between them. Arrays and
 * sub-objects are nested through putRaw as ready-built JSON text. Ids embedded in keys pass
 * through CompanionRecord.percentEncode, and some optional extras are emitted as JSON null when
 * absent.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.journal.PeriodJson;
import com.calnera.bookmap.pipper.journal.RuleMerger;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;
import com.calnera.bookmap.pipper.review.TradeScores;
import com.calnera.bookmap.pipper.json.TradeJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Small deterministic JSON serializer for export records. */
public final class ExportJson {
    private ExportJson() {}

    /**
     * Maps the checkpoint's count to version, its timestamp to wallMs and its tags to the rules
     * string array.
     */
    public static String ruleSetJson(SnapshotMerger.Checkpoint checkpoint) {
        return new JsonObjectBuilder().putLong("version", checkpoint.count).putLong("wallMs", checkpoint.timestamp).putRaw("rules", stringArrayJson(checkpoint.tags)).build();
    }

    public static String dayRulesJson(SnapshotMerger.Bookmark rules) {
        // rulesRecordKey is "rules|" plus the rulesVersion, for example version 7 gives "rules|7".
        // confirmationTimeFacts is always null here.
        return new JsonObjectBuilder().putString("originalId", rules.id).putString("day", rules.day).putString("mode", rules.mode).putLong("rulesVersion", rules.rulesVersion).putString("rulesRecordKey", "rules|" + rules.rulesVersion).putRaw("rules", stringArrayJson(rules.rules)).putLong("wallMs", rules.wallMillis).putLong("dataMs", rules.dataMillis).putString("zone", rules.zone).putString("dayRule", rules.dayRule).putBoolean("tradeLogOn", rules.tradeLogOn).putRaw("confirmationTimeFacts", "null").putString("capturedContent", "rules-and-timing-only").build();
    }

    public static String dayReviewJson(SnapshotMerger.Snapshot day) {
        // Snapshot fields are mapped to review keys as they stand. For example, url becomes mode,
        // pageCount becomes revision, and rangeStart and rangeEnd become the reviewed wall and
        // data times.
        JsonObjectBuilder json = new JsonObjectBuilder().putString("day", day.code).putString("mode", day.url).putLong("revision", day.pageCount).putLong("editedMs", day.timestamp)
            .putString("focus", day.text).putString("focusFrom", day.version).putString("goal", day.summary).putString("planNotes", day.headline).putString("wentWell", day.footer)
            .putString("toImprove", day.caption).putString("nextFocus", day.note).putString("changeNextTime", day.tagline).putString("noTradeReason", day.remark).putString("focusAchieved", day.choice)
            .putBoolean("dayReviewed", day.enabled).putBoolean("choseNotToTrade", day.archived).putLong("reviewedWallMs", day.rangeStart).putLong("reviewedDataMs", day.rangeEnd);
        JsonObjectBuilder scores = new JsonObjectBuilder();
        // Emits one key per ScoreCategory in enum order, taking each value from props. Categories
        // absent from props are still emitted, with whatever value quote gives for null.
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) scores.putString(category.key, day.props.get(category.key));
        json.putRaw("scores", scores.build());

        StringBuilder assessments = new StringBuilder("[");
        // Emits one object per group, in the map's iteration order, each listing its answers by
        // rule index. The record key percent-encodes the id, so the id "a b" gives
        // "day-confirm|a%20b".
        for (Map.Entry<String, List<SnapshotMerger.FollowState>> assessment : day.groups.entrySet()) {
            // A length above 1 means something already follows the opening bracket, so a separator
            // is needed.
            if (assessments.length() > 1) assessments.append(',');
            StringBuilder states = new StringBuilder("[");
            for (SnapshotMerger.FollowState state : assessment.getValue()) {
                if (states.length() > 1) states.append(',');
                // A null state is passed to quote as null instead of failing when reading its
                // label.
                states.append(TradeJson.quote(state == null ? null : state.label));
            }
            states.append(']');
            assessments.append(new JsonObjectBuilder().putString("confirmationId", assessment.getKey())
                .putString("confirmationRecordKey", "day-confirm|" + CompanionRecord.percentEncode(assessment.getKey()))
                .putRaw("answersByRuleIndex", states.toString()).build());
        }
        assessments.append(']');
        json.putRaw("assessments", assessments.toString());

        List<String> dayAccounts = new ArrayList<>();
        // Only account keys are exported, in list order, and accountScope is fixed.
        for (SnapshotMerger.KeyValue account : day.items) dayAccounts.add(account.key);
        return json.putRaw("accountLabels", stringArrayJson(dayAccounts)).putString("accountScope", "all-accounts").build();
    }

    public static String planSnapshotJson(RuleMerger.RuleSet plan) {
        JsonObjectBuilder json = new JsonObjectBuilder().putString("kind", plan.scope.scope).putString("startEt", plan.scope.start.toString()).putString("endEtExclusive", plan.scope.end.toString()).putString("mode", plan.scope.mode).putLong("revision", plan.revision).putLong("editedMs", plan.updatedAt).putString("reflection", plan.note);
        // Each goal's reference is "goal|" plus its percent-encoded id. metric, target and met
        // come from the goal's extras.
        StringBuilder goals = new StringBuilder("["); for (RuleMerger.Goal goal : plan.goals) { if (goals.length() > 1) goals.append(','); goals.append(new JsonObjectBuilder().putString("id", goal.id).putString("reference", "goal|" + CompanionRecord.percentEncode(goal.id)).putString("text", goal.text).putString("metric", lookupValue(goal.extras, "metric")).putString("target", lookupValue(goal.extras, "target")).putString("met", lookupValue(goal.extras, "met")).build()); }
        json.putRaw("goals", goals.append(']').toString()).putString("budgetDollars", lookupValue(plan.extras, "budgetDollars")).putString("budgetMethod", lookupValue(plan.extras, "budgetMethod"));
        // The accounts extra is parsed as a JSON array of objects, and only their label fields are
        // kept. unknownAccounts and omittedAccounts become numbers when present and JSON null when
        // the key is missing.
        List<String> accounts = new ArrayList<>(); for (String value : TradeJson.parseArray(plan.extras.get("accounts"))) accounts.add(TradeJson.getString(TradeJson.parseFields(value), "label")); json.putRaw("accountLabels", stringArrayJson(accounts)).putString("accountScope", "all-accounts").putRaw("unknownAccounts", longFieldJson(plan.extras, "unknownAccounts")).putRaw("omittedAccounts", longFieldJson(plan.extras, "omittedAccounts"));
        return json.build();
    }

    public static String capturedPlanJson(RuleMerger.Confirmation confirmation) {
        // tradeLogOn is null when the extras lack the key; otherwise it is the parsed boolean,
        // with false as the default.
        return new JsonObjectBuilder().putString("originalId", confirmation.id).putLong("wallMs", confirmation.confirmedAt).putLong("dataMs", confirmation.reviewedAt).putRaw("capturedPlan", planSnapshotJson(confirmation.rules)).putRaw("confirmationTimeFacts", "null").putRaw("tradeLogOn", confirmation.extras.containsKey("tradeLogOn") ? Boolean.toString(TradeJson.getBoolean(confirmation.extras, "tradeLogOn", false)) : "null").build();
    }

    public static String lookupValue(Map<String, String> values, String attribute) { return PeriodJson.getStringOr(values, attribute, null); }
    /**
     * Separates an absent key, written as JSON null, from a present one, which is read as a long
     * with 0 as the default.
     */
    private static String longFieldJson(Map<String, String> values, String attribute) { return values.containsKey(attribute) ? Long.toString(TradeJson.getLong(values, attribute, 0L)) : "null"; }

    /**
     * An empty list yields [], and each element is quoted by TradeJson.quote.
     */
    static String stringArrayJson(List<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (String value : values) { if (json.length() > 1) json.append(','); json.append(TradeJson.quote(value)); }
        return json.append(']').toString();
    }

    /**
     * Duplicate keys are not checked, so callers must not repeat an attribute. putRaw inserts text
     * unchanged, so that text must already be valid JSON. build does not alter the buffer and can
     * be called more than once.
     */
    static final class JsonObjectBuilder {
        private final StringBuilder json = new StringBuilder("{");
        JsonObjectBuilder putString(String attribute, String value) { return putRaw(attribute, TradeJson.quote(value)); }
        JsonObjectBuilder putLong(String attribute, long value) { return putRaw(attribute, Long.toString(value)); }
        /**
         * NaN and the infinities become null because JSON has no literal for them; for example,
         * 1.0/0 is written as null.
         */
        JsonObjectBuilder putDouble(String attribute, double value) { return putRaw(attribute, Double.isFinite(value) ? Double.toString(value) : "null"); }
        JsonObjectBuilder putBoolean(String attribute, boolean value) { return putRaw(attribute, Boolean.toString(value)); }
        JsonObjectBuilder putRaw(String attribute, String rawJson) {
            if (json.length() > 1) json.append(',');
            json.append(TradeJson.quote(attribute)).append(':').append(rawJson);
            return this;
        }
        String build() { return json.toString() + '}'; }
    }
}
