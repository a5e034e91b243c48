/*
 * Builds one immutable Result per call from a trade list and a filter. The shorter build overloads
 * fill in defaults and forward to the full form, which creates one Builder and opens a tally for
 * each active criterion. It then walks the trades once. Each non-null trade is added to the
 * per-tag, weekday, hour, session and data-quality tallies through accumulate, and tested against
 * every active criterion with matches. It then goes to overall if any criterion hit it, or to
 * unmatched if none did. The unmatched list may pass through groupRank and, when the filter has an
 * amount, through DailyGrouper. Result then copies and freezes everything the Builder gathered.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2.FeeBasis;
import com.calnera.bookmap.pipper.analytics.chart.SessionHours;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.balance.DailyBalanceStore;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

/**
 * Splits trades by a {@link TradeFilter}'s active criteria and tallies them
 * per criterion, tag, weekday, hour and session into a {@link Result}.
 * A trade that any active criterion matches is left out; the rest may go
 * through the day grouping when the filter has an amount set.
 */
public final class WhatIfStats2
{
	/** Sunday-first weekday order for the per-day tallies. */
	static final DayOfWeek[] WEEK_DAYS = {DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY,
			DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY};

	/** Case-insensitive ordering with an exact tie-breaker; empty strings sort last. */
	private static final Comparator<String> TAG_ORDER = (left, right) ->
	{
		boolean leftEmpty = left.isEmpty();
		boolean rightEmpty = right.isEmpty();
		// Empty keys sort after all non-empty ones; e.g. Alpha, alpha, beta, then the empty key.
		if (leftEmpty != rightEmpty)
		{
			return leftEmpty ? 1 : -1;
		}
		// The exact-order tie-breaker keeps keys that differ only in case as separate TreeMap
		// entries instead of merging their tallies.
		return String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder())
				.compare(left, right);
	};

	private WhatIfStats2()
	{
	}

	public static Result build(List<TradeSummary> trades, FeeBasis basis, SessionHours sessionHours,
			TradeFilter criteria)
	{
		// Forwards with no balance snapshot.
		return build(trades, basis, sessionHours, criteria, null);
	}

	public static Result build(List<TradeSummary> trades, FeeBasis basis, SessionHours sessionHours,
			TradeFilter criteria, DailyBalanceStore.Snapshot balanceData)
	{
		// Uses the trades themselves as the ranking list.
		return build(trades, basis, sessionHours, criteria, balanceData, trades);
	}

	public static Result build(List<TradeSummary> trades, FeeBasis basis, SessionHours sessionHours,
			TradeFilter criteria, DailyBalanceStore.Snapshot balanceData,
			List<TradeSummary> rankingTrades)
	{
		// Forwards with no groupRank, so the unmatched trades reach the day grouping unchanged.
		return build(trades, basis, sessionHours, criteria, balanceData, rankingTrades, null);
	}

	/**
	 * Full form. {@code groupRank}, when given, is applied to the trades no
	 * criterion left out before the day grouping; {@code rankingTrades}
	 * falls back to {@code trades} when {@code null}.
	 */
	public static Result build(List<TradeSummary> trades, FeeBasis basis, SessionHours sessionHours,
			TradeFilter criteria, DailyBalanceStore.Snapshot balanceData,
			List<TradeSummary> rankingTrades,
			UnaryOperator<List<TradeSummary>> groupRank)
	{
		// A null filter falls back to TradeFilter.DEFAULT and null hours to
		// SessionHours.defaults(), so the loops below need no null checks for them.
		TradeFilter filter = criteria == null ? TradeFilter.DEFAULT : criteria;
		SessionHours hours = sessionHours == null ? SessionHours.defaults() : sessionHours;
		Builder builder = new Builder(basis);

		// Only active criteria get a per-criterion tally.
		SortedSet<Criterion> active = activeCategories(filter);
		for (Criterion criterion : active)
		{
			builder.byCriterion.put(criterion, new TradeStats.Builder(basis));
		}

		// A null trade list is treated as empty, giving empty trade lists and zero counts.
		List<TradeSummary> source = trades == null ? Collections.<TradeSummary>emptyList() : trades;
		for (TradeSummary trade : source)
		{
			// Null entries are skipped entirely and appear in no list, tally or count.
			if (trade == null)
			{
				continue;
			}
			builder.included.add(trade);
			// accumulate runs for every included trade, regardless of the criterion test, so the
			// per-tag and per-time tallies describe all trades, not only the kept ones.
			accumulate(builder, trade, hours);

			// Every active criterion is tested rather than stopping at the first hit, so one trade
			// can add to several criterion tallies while entering overall only once.
			SortedSet<Criterion> matched = new TreeSet<>();
			for (Criterion cat : active)
			{
				if (matches(cat, trade, filter, hours))
				{
					matched.add(cat);
					builder.byCriterion.get(cat).add(trade);
				}
			}
			// A trade no criterion hit joins unmatched, the pool carried forward; a trade hit by
			// one or more criteria is counted in overall.
			if (matched.isEmpty())
			{
				builder.unmatched.add(trade);
			}
			else
			{
				builder.overall.add(trade);
			}
			// Count Emotions-matched trades that also carry an emotion outside the filter.
			if (matched.contains(Criterion.EMOTIONS))
			{
				// The break stops at the first emotion outside the filter, so each trade adds at
				// most one to this count.
				for (String emotion : trade.context().emotions())
				{
					if (!filter.getSetups().contains(emotion))
					{
						builder.unknownEmotions++;
						break;
					}
				}
			}
		}
		// With an amount set, the remaining trades go through the day grouping.
		List<TradeSummary> leftOut = groupRank == null ? builder.unmatched : groupRank.apply(builder.unmatched);
		if (filter.hasAmount())
		{
			// DailyGrouper gets the remaining trades, both amounts and the optional balance
			// snapshot, plus the full trade list (or rankingTrades) as its ranking source; the
			// trades it returns become the matched list.
			builder.bucketing = DailyGrouper.groupByDayWithFallbackList(leftOut, basis,
					filter.getAbsoluteAmount(), filter.getPercentAmount(),
					balanceData, rankingTrades == null ? trades : rankingTrades);
			builder.matched.addAll(builder.bucketing.getTrades());
		}
		else
		{
			// With no amount, every unmatched trade is kept as matched.
			builder.matched.addAll(leftOut);
		}
		return new Result(builder);
	}

	/** The criteria the filter has switched on. */
	static SortedSet<Criterion> activeCategories(TradeFilter filter)
	{
		// Each filter field switches on one Criterion: symbols ERRORS, setups EMOTIONS, grade
		// GRADE, tags SETUPS, time window TIME, days DAYS, hours HOURS, session SESSION, accounts
		// TRIGGER and includeAssumed BIAS. With no field set, the set is empty and build leaves no
		// trade out. The TreeSet iterates in enum declaration order, not in the order added here.
		SortedSet<Criterion> active = new TreeSet<>();
		if (!filter.getSymbols().isEmpty())
		{
			active.add(Criterion.ERRORS);
		}
		if (!filter.getSetups().isEmpty())
		{
			active.add(Criterion.EMOTIONS);
		}
		if (filter.getGrade() != TradeFilter.Grade.ALL)
		{
			active.add(Criterion.GRADE);
		}
		if (!filter.getTags().isEmpty())
		{
			active.add(Criterion.SETUPS);
		}
		if (filter.hasTimeWindow())
		{
			active.add(Criterion.TIME);
		}
		if (!filter.getDays().isEmpty())
		{
			active.add(Criterion.DAYS);
		}
		if (!filter.getHours().isEmpty())
		{
			active.add(Criterion.HOURS);
		}
		if (filter.getSession() != TradeFilter.Session.BOTH)
		{
			active.add(Criterion.SESSION);
		}
		if (!filter.getAccounts().isEmpty())
		{
			active.add(Criterion.TRIGGER);
		}
		if (filter.isIncludeAssumed())
		{
			active.add(Criterion.BIAS);
		}
		return active;
	}

	/** Whether the criterion leaves out the given trade. */
	static boolean matches(Criterion criterion, TradeSummary trade, TradeFilter filter, SessionHours hours)
	{
		switch (criterion)
		{
			// ERRORS and EMOTIONS hit when any of the trade's tags appears in the filter's symbols
			// or setups respectively.
			case ERRORS:
				for (String tag : trade.context().errors())
				{
					if (filter.getSymbols().contains(tag))
					{
						return true;
					}
				}
				return false;
			case EMOTIONS:
				for (String tag : trade.context().emotions())
				{
					if (filter.getSetups().contains(tag))
					{
						return true;
					}
				}
				return false;
			case GRADE:
			{
				// Only sizes from 1 up to one below the grade rank hit, e.g. rank 3 leaves out
				// sizes 1 and 2; a size of 0 or less never hits.
				int size = TradeFields.sizeOf(trade);
				return size > 0 && size < filter.getGrade().getRank();
			}
			case SETUPS:
				return filter.getTags().contains(TradeFields.symbolOf(trade));
			case TIME:
			{
				// A negative minute means no time of day and never hits; otherwise a trade whose
				// minute isInWindow rejects is left out.
				int minute = TradeFields.minuteOfDay(trade);
				return minute >= 0 && !TradeFields.isInWindow(minute, filter.getFromMinute(), filter.getToMinute());
			}
			case DAYS:
			{
				// A trade without a date never hits DAYS.
				LocalDate dayStart = TradeFields.dateOf(trade);
				return dayStart != null && filter.getDays().contains(dayStart.getDayOfWeek());
			}
			case HOURS:
			{
				int minute = TradeFields.minuteOfDay(trade);
				// The hour is minute / 60, e.g. 14:35 is minute 875, hour 14.
				return minute >= 0 && filter.getHours().contains(minute / 60);
			}
			case SESSION:
			{
				SessionHours.SessionState session = hours.stateAt(trade);
				// An UNKNOWN session never hits, so trades the session hours cannot place are
				// kept.
				if (session == SessionHours.SessionState.UNKNOWN)
				{
					return false;
				}
				// RTH_ONLY leaves out every placed trade that is not RTH; the other non-BOTH
				// setting leaves out every placed trade that is not ETH.
				return filter.getSession() == TradeFilter.Session.RTH_ONLY
						? session != SessionHours.SessionState.RTH
						: session != SessionHours.SessionState.ETH;
			}
			case TRIGGER:
			{
				String trigger = trade.context().trigger();
				// A trade with no trigger never hits TRIGGER.
				return trigger != null && filter.getAccounts().contains(trigger);
			}
			case BIAS:
			{
				// Only AGAINST hits; NONE and any other direction pass.
				return TradeFields.directionOf(trade) == TradeFields.Direction.AGAINST;
			}
			default:
				return false;
		}
	}

	private static void accumulate(Builder builder, TradeSummary trade, SessionHours hours)
	{
		// Tags are de-duplicated first, so a trade listing the same error twice adds to that
		// error's tally once.
		for (String error : distinct(trade.context().errors()))
		{
			tallyFor(builder, builder.byError, error).add(trade);
		}
		for (String setup : distinct(trade.context().emotions()))
		{
			tallyFor(builder, builder.byEmotion, setup).add(trade);
		}
		// Every included trade adds to exactly one symbol tally.
		tallyFor(builder, builder.bySymbol, TradeFields.symbolOf(trade)).add(trade);
		String account = trade.context().trigger();
		if (account != null)
		{
			tallyFor(builder, builder.byTrigger, account).add(trade);
		}

		// Weekday tallies are created on first use, so days with no dated trades have no entry;
		// undated trades only raise noDate.
		LocalDate dayStart = TradeFields.dateOf(trade);
		if (dayStart == null)
		{
			builder.noDate++;
		}
		else
		{
			builder.byWeekday.computeIfAbsent(dayStart.getDayOfWeek(),
					key -> new TradeStats.Builder(builder.basis)).add(trade);
		}
		if (TradeFields.sizeOf(trade) == 0)
		{
			builder.zeroSize++;
		}
		if (TradeFields.minuteOfDay(trade) < 0)
		{
			builder.noTime++;
		}
		else
		{
			builder.byHour.computeIfAbsent(TradeFields.minuteOfDay(trade) / 60,
					key -> new TradeStats.Builder(builder.basis)).add(trade);
		}
		// Every included trade goes to exactly one of rth, eth or unknownSession.
		SessionHours.SessionState session = hours.stateAt(trade);
		if (session == SessionHours.SessionState.RTH)
		{
			builder.rth.add(trade);
		}
		else if (session == SessionHours.SessionState.ETH)
		{
			builder.eth.add(trade);
		}
		else
		{
			builder.unknownSession++;
		}
		// NONE and AGAINST each have a counter; any other direction adds to neither.
		TradeFields.Direction direction = TradeFields.directionOf(trade);
		if (direction == TradeFields.Direction.NONE)
		{
			builder.noDirection++;
		}
		else if (direction == TradeFields.Direction.AGAINST)
		{
			builder.against++;
		}
		// Calling equals on the literal makes a null status simply not count.
		if ("unknown".equals(trade.context().status()))
		{
			builder.unknownStatus++;
		}
	}

	/**
	 * Creates a tally with the build's fee basis the first time a key is seen.
	 */
	private static TradeStats.Builder tallyFor(Builder builder, Map<String, TradeStats.Builder> tallies, String key)
	{
		return tallies.computeIfAbsent(key, ignored -> new TradeStats.Builder(builder.basis));
	}

	/**
	 * Keeps the first-seen order; the contains check scans the list, so the cost grows with the
	 * square of the tag count.
	 */
	private static List<String> distinct(List<String> tags)
	{
		List<String> result = new ArrayList<>();
		for (String tag : tags)
		{
			if (!result.contains(tag))
			{
				result.add(tag);
			}
		}
		return result;
	}

	/**
	 * The LinkedHashMap keeps the source TreeMap's TAG_ORDER iteration, and the unmodifiable
	 * wrapper stops callers from changing the result.
	 */
	private static Map<String, TradeStats> freezeTallies(Map<String, TradeStats.Builder> builders)
	{
		Map<String, TradeStats> frozen = new LinkedHashMap<>();
		for (Map.Entry<String, TradeStats.Builder> entry : builders.entrySet())
		{
			frozen.put(entry.getKey(), entry.getValue().build());
		}
		return Collections.unmodifiableMap(frozen);
	}

	/**
	 * Copies before wrapping, so later changes to the builder's lists cannot reach the Result.
	 */
	private static List<TradeSummary> immutableCopy(List<TradeSummary> trades)
	{
		return Collections.unmodifiableList(new ArrayList<>(trades));
	}

	/** The per-criterion tally axes. */
	public enum Criterion
	{
		/**
		 * Declaration order is the order TreeSet and TreeMap use for active criteria and for the
		 * criterion tallies.
		 */
		ERRORS,
		EMOTIONS,
		GRADE,
		SETUPS,
		TIME,
		DAYS,
		SESSION,
		TRIGGER,
		BIAS,
		HOURS
	}

	/** Immutable result of {@link WhatIfStats2#build}. */
	public static final class Result
	{
		private final List<TradeSummary> included;
		private final List<TradeSummary> matched;
		private final List<TradeSummary> unmatched;
		/**
		 * A TreeMap in enum order with an entry only for active criteria.
		 */
		private final Map<Criterion, TradeStats> byCriterion;
		private final TradeStats overall;

		/** The day grouping; only set when the filter has an amount. */
		private final DailyGrouper.GroupResult bucketing;
		private final Map<String, TradeStats> byError;
		private final Map<String, TradeStats> byEmotion;
		private final Map<String, TradeStats> bySymbol;
		private final Map<String, TradeStats> byTrigger;
		private final Map<DayOfWeek, TradeStats> byWeekday;
		private final Map<Integer, TradeStats> byHour;
		private final TradeStats rth;
		private final TradeStats eth;
		private final int zeroSize;
		private final int noTime;
		private final int noDate;
		private final int unknownSession;
		private final int noDirection;
		private final int against;
		private final int unknownEmotions;
		private final int unknownStatus;

		/**
		 * Every TradeStats is built here once, so the Result keeps no builder; bucketing is the
		 * one object taken over as is.
		 */
		private Result(Builder input)
		{
			included = immutableCopy(input.included);
			matched = immutableCopy(input.matched);
			unmatched = immutableCopy(input.unmatched);
			Map<Criterion, TradeStats> cards = new TreeMap<>();
			for (Map.Entry<Criterion, TradeStats.Builder> entry : input.byCriterion.entrySet())
			{
				cards.put(entry.getKey(), entry.getValue().build());
			}
			byCriterion = Collections.unmodifiableMap(cards);
			overall = input.overall.build();
			bucketing = input.bucketing;
			byError = freezeTallies(input.byError);
			byEmotion = freezeTallies(input.byEmotion);
			bySymbol = freezeTallies(input.bySymbol);
			byTrigger = freezeTallies(input.byTrigger);
			Map<DayOfWeek, TradeStats> week = new LinkedHashMap<>();
			// Weekdays are re-inserted in WEEK_DAYS order, Sunday first, rather than in
			// DayOfWeek's Monday-first order; days without trades stay absent.
			for (DayOfWeek day : WEEK_DAYS)
			{
				TradeStats.Builder tally = input.byWeekday.get(day);
				if (tally != null)
				{
					week.put(day, tally.build());
				}
			}
			byWeekday = Collections.unmodifiableMap(week);
			Map<Integer, TradeStats> hours = new LinkedHashMap<>();
			// The source is a TreeMap, so hours come out in ascending order.
			for (Map.Entry<Integer, TradeStats.Builder> entry : input.byHour.entrySet())
			{
				hours.put(entry.getKey(), entry.getValue().build());
			}
			byHour = Collections.unmodifiableMap(hours);
			rth = input.rth.build();
			eth = input.eth.build();
			zeroSize = input.zeroSize;
			noTime = input.noTime;
			noDate = input.noDate;
			unknownSession = input.unknownSession;
			noDirection = input.noDirection;
			against = input.against;
			unknownEmotions = input.unknownEmotions;
			unknownStatus = input.unknownStatus;
		}

		/** All non-null input trades. */
		public List<TradeSummary> getIncluded()
		{
			return included;
		}

		/** Included trades no criterion left out. */
		public List<TradeSummary> getUnmatched()
		{
			return unmatched;
		}

		/** Trades kept after the optional day grouping. */
		public List<TradeSummary> getMatched()
		{
			return matched;
		}

		/** How many included trades did not end up in {@link #getMatched()}. */
		public int matchedCount()
		{
			// Example: 10 included trades and 7 kept gives 3.
			return included.size() - matched.size();
		}

		/** The tally for that criterion, or {@code null} when it is not active. */
		public TradeStats getCriterionStats(Criterion criterion)
		{
			return byCriterion.get(criterion);
		}

		/** Trades that at least one criterion left out. */
		public TradeStats getOverall()
		{
			return overall;
		}

		/** The day grouping, or {@code null} when the filter has no amount. */
		public DailyGrouper.GroupResult getBucketing()
		{
			return bucketing;
		}

		public Map<String, TradeStats> getByError()
		{
			return byError;
		}

		public Map<String, TradeStats> getByEmotion()
		{
			return byEmotion;
		}

		public Map<String, TradeStats> getBySymbol()
		{
			return bySymbol;
		}

		public Map<String, TradeStats> getByTrigger()
		{
			return byTrigger;
		}

		/** Per-weekday tallies in {@link #WEEK_DAYS} order. */
		public Map<DayOfWeek, TradeStats> getByWeekday()
		{
			return byWeekday;
		}

		/** Per-hour tallies. */
		public Map<Integer, TradeStats> getByHour()
		{
			return byHour;
		}

		public TradeStats getRth()
		{
			return rth;
		}

		public TradeStats getEth()
		{
			return eth;
		}

		/**
		 * Included trades whose size is exactly 0.
		 */
		public int getZeroSizeCount()
		{
			return zeroSize;
		}

		/** Trades without a time of day. */
		public int getNoTimeCount()
		{
			return noTime;
		}

		/** Trades without a date. */
		public int getNoDateCount()
		{
			return noDate;
		}

		/** Trades in neither RTH nor ETH. */
		public int getUnknownSessionCount()
		{
			return unknownSession;
		}

		/** Trades without a direction. */
		public int getNoDirectionCount()
		{
			return noDirection;
		}

		/** Trades whose direction is against. */
		public int getAgainstCount()
		{
			return against;
		}

		/** Whether at least one included trade has a direction. */
		public boolean hasUnresolved()
		{
			// With no included trades, this is 0 < 0 and returns false.
			return noDirection < included.size();
		}

		/** Emotions-matched trades that also carry an emotion outside the filter. */
		public int getUnknownEmotionsCount()
		{
			return unknownEmotions;
		}

		/**
		 * Included trades whose status equals the string unknown.
		 */
		public int getUnknownStatusCount()
		{
			return unknownStatus;
		}
	}

	/**
	 * Mutable accumulator for one build call. The four tag maps sort by TAG_ORDER, and the other
	 * maps use natural key order. Result reads every field once at the end.
	 */
	private static final class Builder
	{
		final FeeBasis basis;
		final List<TradeSummary> included = new ArrayList<>();
		final List<TradeSummary> unmatched = new ArrayList<>();
		final List<TradeSummary> matched = new ArrayList<>();
		final Map<Criterion, TradeStats.Builder> byCriterion = new TreeMap<>();
		final TradeStats.Builder overall;
		final TradeStats.Builder rth;
		final TradeStats.Builder eth;
		final Map<String, TradeStats.Builder> byError = new TreeMap<>(TAG_ORDER);
		final Map<String, TradeStats.Builder> byEmotion = new TreeMap<>(TAG_ORDER);
		final Map<String, TradeStats.Builder> bySymbol = new TreeMap<>(TAG_ORDER);
		final Map<String, TradeStats.Builder> byTrigger = new TreeMap<>(TAG_ORDER);
		final Map<DayOfWeek, TradeStats.Builder> byWeekday = new TreeMap<>();
		final Map<Integer, TradeStats.Builder> byHour = new TreeMap<>();
		/**
		 * Stays null unless the filter has an amount.
		 */
		DailyGrouper.GroupResult bucketing;
		int zeroSize;
		int noTime;
		int noDate;
		int unknownSession;
		int noDirection;
		int against;
		int unknownEmotions;
		int unknownStatus;

		Builder(FeeBasis basis)
		{
			this.basis = basis;
			overall = new TradeStats.Builder(basis);
			rth = new TradeStats.Builder(basis);
			eth = new TradeStats.Builder(basis);
		}
	}
}
