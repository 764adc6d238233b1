/*
 * Suggests corrected three-word inputs. For each input word, a weighted edit-distance search finds
 * similar dictionary words. Related words are then added at a penalty, and the result is filtered,
 * trimmed and cached. CombineWordSuggestions takes index triples from a priority queue in order of
 * summed word cost, both in the given word order and in the five other orders, until
 * maxAlgorithmCalls distinct triples are accepted. Each triple is turned into a position by the
 * SDK, scored by word cost plus a mode-dependent distance from the user, sorted, reverse geocoded
 * and trimmed. setCurrentLocation must be called before suggestionsFor, because the distances read
 * userLatLng.
 */
package com.elnevia.dym;

import com.elnevia.LatLng;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.IW3wSDK;
import com.elnevia.core.W3wPosition;
import com.elnevia.dym.geo.GeoMath;
import com.elnevia.dym.levenshtein.BacktrackingMassWeightedLevenshtein;
import com.elnevia.dym.levenshtein.SimilarWord;
import com.elnevia.dym.reversegeocode.City;
import com.elnevia.dym.reversegeocode.ReverseGeocoder;
import com.elnevia.words.GlobalWordList;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class DidYouMean implements IDidYouMean {
	private final DYMSettings settings;
	private final IW3wSDK sdk;
	private final W3wLanguageEnum language;
	private final GlobalWordList wordList;
	private final RelatedWordFinder relatedWordFinder;
	private final ReverseGeocoder reverseGeocoder;
	/**
	 * Built once in the constructor over the first size word numbers, and reused for every lookup.
	 */
	private BacktrackingMassWeightedLevenshtein levenshtein;

	/**
	 * The mode is read at scoring time. ANYWHERE drops the distance term, AREA adds the hard
	 * distance penalty, and COUNTRY filters by country code. The mode starts as ORIGINAL.
	 */
	private Mode mode;
	/**
	 * Stays null until setCurrentLocation is called; distance scoring and country mode both read
	 * it.
	 */
	private LatLng userLatLng;

	public enum Mode {
		ORIGINAL_MODE, AREA_MODE, COUNTRY_MODE, ANYWHERE_MODE;
	}

	public DidYouMean(DYMSettings settings, IW3wSDK sdk, W3wLanguageEnum language, GlobalWordList wordList, int[] related,
	                  RandomAccessFile reverseGeocoderFile, InputStream cityNamesFile)
			throws IOException, ClassNotFoundException {
		this.settings = settings;
		this.sdk = sdk;
		this.language = language;
		this.wordList = wordList;
		this.relatedWordFinder = new RelatedWordFinder(related);
		this.reverseGeocoder = new ReverseGeocoder(reverseGeocoderFile, cityNamesFile);

		long start;
		start = System.nanoTime();
		// Only the first 40000 (English) or 25000 word numbers are indexed, so related must have
		// at least size entries.
		int size = (language == W3wLanguageEnum.ENGLISH) ? 40000 : 25000;
		List<String> wordsList = new ArrayList<>();
		boolean excluded[] = new boolean[size];
		for (int i = 0; i < size; i++) {
			wordsList.add(wordList.getWord(language, i));
			// Word numbers whose related entry is -1 are marked as excluded from the edit-distance
			// search.
			excluded[i] = (related[i] == -1);
		}
		long stop;
		stop = System.nanoTime();
		System.out.println(String.format("%.1f ms:\tLoading word list.", (stop - start) / 1.0e6));
		start = System.nanoTime();
		this.levenshtein = new BacktrackingMassWeightedLevenshtein(settings.editOperationCosts, wordsList, excluded);
		stop = System.nanoTime();
		System.out.println(String.format("%.1f ms:\tLoading algorithm.", (stop - start) / 1.0e6));

		mode = Mode.ORIGINAL_MODE;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void loadCityNames(InputStream in) throws IOException {
		reverseGeocoder.loadNames(in);
	}

	/**
	 * Recomputes the full score on every comparison, so it reflects the current mode and dUser.
	 */
	private class ByScore implements Comparator<Suggestion> {
		@Override
		public int compare(Suggestion o1, Suggestion o2) {
			return Double.compare(score(o1), score(o2));
		}
	}

	/**
	 * Relies on cachePreliminaryScore, which is only filled in by suggestionsFor_ after dUser is
	 * set.
	 */
	private class ByPreliminaryScore implements Comparator<Suggestion> {
		@Override
		public int compare(Suggestion o1, Suggestion o2) {
			return Double.compare(o1.cachePreliminaryScore, o2.cachePreliminaryScore);
		}
	}

	/**
	 * The words-only cost is fixed when a Suggestion is built and ignores mode and location.
	 */
	private class ByWordsOnlyScore implements Comparator<Suggestion> {
		@Override
		public int compare(Suggestion o1, Suggestion o2) {
			return Double.compare(o1.cacheWordsOnlyScore, o2.cacheWordsOnlyScore);
		}
	}

	private double logDUser(Suggestion suggestion) {
		// Adding 1 maps a distance of 0 to log(1) = 0, so the term is never negative.
		return Math.log(suggestion.dUser + 1.0);
	}

	/**
	 * Example: dUser of about 6.39 gives a log of 2, and with an exponent of 2 the result is 4.
	 */
	private double scaledDUser(Suggestion suggestion) {
		return Math.pow(logDUser(suggestion), settings.logDUserExponent);
	}

	private double editDistanceScore(Suggestion suggestion) {
		return suggestion.editDistance;
	}

	private double reorderingScore(Suggestion suggestion) {
		return suggestion.orderChanged ? settings.reorderingPenalty : 0.0;
	}

	private double wordsOnlyScore(Suggestion suggestion) {
		return editDistanceScore(suggestion) +
				reorderingScore(suggestion);
	}

	/**
	 * In ANYWHERE mode the ranking depends on word cost alone.
	 */
	private double dUserScore(Suggestion suggestion) {
		if (mode == Mode.ANYWHERE_MODE) {
			return 0.0;
		}
		return settings.userDistanceWeight * scaledDUser(suggestion);
	}

	/**
	 * Example in AREA mode: editDistance 2, order changed, dUser above the threshold gives 2 +
	 * reorderingPenalty + userDistanceWeight * scaledDUser + hardDistancePenalty.
	 */
	private double preliminaryScore(Suggestion suggestion) {
		return wordsOnlyScore(suggestion) +
				dUserScore(suggestion) +
				// Area mode only:
				// Penalize suggestions further than the hard distance threshold away
				(mode == Mode.AREA_MODE && suggestion.dUser > settings.hardDistanceThreshold ?
						settings.hardDistancePenalty : 0.0);
	}

	/**
	 * Returns the same value as preliminaryScore, but recomputed with the current mode;
	 * suggestionsFor uses it for the score it returns.
	 */
	private double score(Suggestion suggestion) {
		return preliminaryScore(suggestion);
	}

	/**
	 * One candidate triple. The words are resolved at construction, while latlng, dUser,
	 * cachePreliminaryScore and nearestCity are filled in later by suggestionsFor_.
	 */
	class Suggestion {

		final int[] numbers;
		final String[] words;
		final int editDistance;
		final boolean orderChanged;
		final double cacheWordsOnlyScore;
		double cachePreliminaryScore;
		/**
		 * Position in acceptance order within CombineWordSuggestions.
		 */
		int wordsOnlyRank;

		LatLng latlng;
		double dUser;


		public City nearestCity;

		public Suggestion(int[] numbers, int editDistance, boolean orderChanged) {
			this.numbers = numbers;
			// numbers must hold at least three entries.
			String word1 = wordList.getWord(language, numbers[1]);
			String word2 = wordList.getWord(language, numbers[2]);
			this.words = new String[]{wordList.getWord(language, numbers[0]), word1, word2};
			this.editDistance = editDistance;
			this.orderChanged = orderChanged;
			// Must run after editDistance and orderChanged are assigned, because wordsOnlyScore
			// reads both.
			this.cacheWordsOnlyScore = wordsOnlyScore(this);

			this.latlng = null;
			this.dUser = 0;
		}
	}

	public void setCurrentLocation(double lat, double lng) {
		this.userLatLng = new LatLng(lat, lng);
	}

	private final static int cacheSize = 80;
	// Access-ordered map that evicts the least recently used entry once it exceeds cacheSize
	private final LinkedHashMap<String, List<SimilarWord>> cache =
			new LinkedHashMap<String, List<SimilarWord>>(cacheSize + 1, 1.0f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry eldest) {
					return size() > cacheSize;
				}
			};

	List<SimilarWord> similarWordsTo(String input) {
		// Lowercases the input before searching, while the cache is keyed by the raw input.
		return levenshtein.similarWords(input.toLowerCase(), settings.alternativesPerWord);
	}

	/**
	 * Merges the input words with their related words. A related word costs the source score plus
	 * endingChangePenalty, and for each number the lowest cost wins. Example: score 3 with penalty
	 * 2 gives a related word cost 5, unless it already has 5 or less.
	 */
	List<SimilarWord> withRelatedWords(List<SimilarWord> in) {
		Map<Integer, SimilarWord> result = new HashMap<Integer, SimilarWord>(in.size() * 3);

		for (SimilarWord word : in) {
			result.put(word.number, word);
		}

		for (SimilarWord word : in) {
			List<Integer> others = relatedWordFinder.relatedWordNumbers(word.number);
			int newScore = word.similarityScore + settings.endingChangePenalty;

			for (int other : others) {
				SimilarWord candidate = new SimilarWord(other, newScore);
				// On a tie the existing entry is kept.
				if (result.containsKey(other) && result.get(other).similarityScore <= newScore)
					continue;

				result.put(other, candidate);
			}
		}

		List<SimilarWord> resultList = new ArrayList<>(result.values());
		// Sorting here means that the later subList keeps the front of the SimilarWord.ByScore
		// order.
		Collections.sort(resultList, new SimilarWord.ByScore());

		return resultList;
	}

	List<SimilarWord> filterOutSea(List<SimilarWord> in) {
		List<SimilarWord> out = new ArrayList<>();
		for (SimilarWord sw : in) {
			// Only word numbers below 25000 pass.
			if (sw.number < 25000)
				out.add(sw);
		}
		return out;
	}

	public void clearCache() {
		cache.clear();
	}

	/**
	 * Pipeline: edit-distance search, related words, filter, trim, cache. "Word" and "word" are
	 * cached separately even though both search the same lowercased text.
	 */
	List<SimilarWord> possibilitiesForWord(String in) {
		if (cache.containsKey(in)) {
			return cache.get(in);
		}

		long start;
		start = System.nanoTime();
		List<SimilarWord> simpleList = similarWordsTo(in);
		long mid;
		mid = System.nanoTime();
		List<SimilarWord> relatedList = filterOutSea(withRelatedWords(simpleList));
		// relatedList must hold at least alternativesPerWord entries. The subList view is what
		// gets cached.
		List<SimilarWord> trimmedList = relatedList.subList(0, settings.alternativesPerWord);
		long stop;
		stop = System.nanoTime();
		// Callers receive the same cached list object on later hits.
		cache.put(in, trimmedList);

		System.out.printf("%.1f ms:\tEdit Distance for '%s'\n", (mid - start) / 1e6, in);
		System.out.printf("%.1f ms:\tEndings for '%s'\n", (stop - mid) / 1e6, in);

		return trimmedList;
	}

	List<Suggestion> combineWordSuggestions(List<SimilarWord> word0Alternatives, List<SimilarWord> word1Alternatives,
	                                        List<SimilarWord> word2Alternatives) {
		return new CombineWordSuggestions(word0Alternatives, word1Alternatives, word2Alternatives).invoke();
	}

	/**
	 * Best-first enumeration of index triples into the three alternative lists, keeping distinct
	 * word-number triples.
	 */
	class CombineWordSuggestions {
		private final List<SimilarWord> word0Alternatives;
		private final List<SimilarWord> word1Alternatives;
		private final List<SimilarWord> word2Alternatives;
		final PriorityQueue<Choice> queue;
		final List<Suggestion> acceptedSuggestions;
		final Set<Long> acceptedSuggestionKeys;

		int score(Choice choice) {
			return editDistance(choice) + (choice.reordered ? settings.reorderingPenalty : 0);
		}

		/**
		 * The cost of a triple is the sum of the three similarity scores at its indices.
		 */
		private int editDistance(Choice choice) {
			return word0Alternatives.get(choice.i0).similarityScore + word1Alternatives.get(choice.i1).similarityScore +
					word2Alternatives.get(choice.i2).similarityScore;
		}

		private CombineWordSuggestions(List<SimilarWord> word0Alternatives, List<SimilarWord> word1Alternatives,
		                               List<SimilarWord> word2Alternatives) {
			this.word0Alternatives = word0Alternatives;
			this.word1Alternatives = word1Alternatives;
			this.word2Alternatives = word2Alternatives;
			this.queue = new PriorityQueue<Choice>(settings.maxAlgorithmCalls);
			this.acceptedSuggestions = new ArrayList<Suggestion>(settings.maxAlgorithmCalls + 5);
			this.acceptedSuggestionKeys = new HashSet<Long>();
		}

		public List<Suggestion> invoke() {
			// Both searches start from the best triple (0,0,0), one per order flag, and they share
			// one queue.
			queue.add(new Choice(0, 0, 0, false));
			queue.add(new Choice(0, 0, 0, true));

			// A single choice can add up to five suggestions, so the count may overshoot; that is
			// why the capacity has +5 and the list is trimmed afterwards.
			while (acceptedSuggestions.size() < settings.maxAlgorithmCalls) {
				Choice choice = queue.poll();

				final int n0 = word0Alternatives.get(choice.i0).number;
				final int n1 = word1Alternatives.get(choice.i1).number;
				final int n2 = word2Alternatives.get(choice.i2).number;
				final int editDistance = editDistance(choice);

				// A reordered choice emits the five non-identity permutations. All of them share
				// the same editDistance and have orderChanged set to true.
				if (choice.reordered) {
					addSuggestion(n0, n2, n1, editDistance, true);
					addSuggestion(n1, n0, n2, editDistance, true);
					addSuggestion(n1, n2, n0, editDistance, true);
					addSuggestion(n2, n0, n1, editDistance, true);
					addSuggestion(n2, n1, n0, editDistance, true);
				} else {
					addSuggestion(n0, n1, n2, editDistance, false);
				}

				// Expand neighbours so that each index combination is queued only once
				if (choice.i0 + 1 < word0Alternatives.size())
					queue.add(new Choice(choice.i0 + 1, choice.i1, choice.i2, choice.reordered));
				// i1 only advances while i0 is 0, and i2 only while i0 and i1 are 0. So (2,1,0) is
				// reached only via (0,0,0), (0,1,0), (1,1,0).
				if (choice.i0 == 0 && choice.i1 + 1 < word1Alternatives.size())
					queue.add(new Choice(choice.i0, choice.i1 + 1, choice.i2, choice.reordered));
				if (choice.i0 == 0 && choice.i1 == 0 && choice.i2 + 1 < word2Alternatives.size())
					queue.add(new Choice(choice.i0, choice.i1, choice.i2 + 1, choice.reordered));
			}

			// Trims the overshoot and records each suggestion's acceptance position as its
			// wordsOnlyRank.
			List<Suggestion> result = acceptedSuggestions.subList(0, settings.maxAlgorithmCalls);
			for (int j = 0; j < result.size(); j++) {
				result.get(j).wordsOnlyRank = j;
			}

			return result;
		}

		private void addSuggestion(int n0, int n1, int n2, int editDistance, boolean reordered) {
			Long key = (((long) n0) << 32) + (((long) n1) << 16) + n2; /* packs the three word numbers into one key */
			// The first choice to reach a triple fixes its cost and order flag.
			if (acceptedSuggestionKeys.contains(key)) {
				return;
			}

			acceptedSuggestions.add(new Suggestion(new int[]{n0, n1, n2}, editDistance, reordered));
			acceptedSuggestionKeys.add(key);
		}

		/**
		 * Holds indices into the three lists plus an order flag. The cost is cached at
		 * construction, so poll returns the cheapest pending choice.
		 */
		class Choice implements Comparable<Choice> {

			final int i0;
			final int i1;
			final int i2;
			final boolean reordered;

			final int cacheScore;

			Choice(int i0, int i1, int i2, boolean reordered) {
				this.i0 = i0;
				this.i1 = i1;
				this.i2 = i2;
				this.reordered = reordered;
				this.cacheScore = score(this);
			}

			@Override
			public int compareTo(Choice other) {
				return Integer.compare(this.cacheScore, other.cacheScore);
			}
		}
	}

	/**
	 * input needs at least three entries. Steps: alternatives, combination, SDK positions,
	 * distances and preliminary scores, sort, then mode-dependent selection with reverse
	 * geocoding.
	 */
	private List<Suggestion> suggestionsFor_(String[] input) {
		long startWhole;
		startWhole = System.nanoTime();
		List<SimilarWord> word0Alternatives = possibilitiesForWord(input[0]);
		List<SimilarWord> word1Alternatives = possibilitiesForWord(input[1]);
		List<SimilarWord> word2Alternatives = possibilitiesForWord(input[2]);
		long start = System.nanoTime();
		List<Suggestion> suggestions = combineWordSuggestions(word0Alternatives, word1Alternatives, word2Alternatives);

		long stopW3WAlgorithm = System.nanoTime();

		for(Suggestion suggestion : suggestions){
			// One SDK conversion is made per accepted suggestion.
			W3wPosition position = sdk.convertW3WNumbersToPosition(language, suggestion.numbers, false);
			suggestion.latlng = new LatLng(position.getLat(), position.getLng());
		}

		long stopW3WPosition = System.nanoTime();

		for (Suggestion suggestion : suggestions) {
			suggestion.dUser = GeoMath.distance(userLatLng, suggestion.latlng);
			suggestion.cachePreliminaryScore = preliminaryScore(suggestion);
		}

		long stopGeoMath = System.nanoTime();
		// Sorts in ascending order of preliminary score, so the cheapest suggestions come first.
		Collections.sort(suggestions, new ByPreliminaryScore());
		long stopSort = System.nanoTime();
		List<Suggestion> result;

		// Scans in sorted order and reverse geocodes each suggestion until noSuggestions share the
		// home country code, so fewer may be returned. If no city is found near home, homeCountry
		// is null and nothing matches.
		if (mode == Mode.COUNTRY_MODE) {
			City nearestToHome = reverseGeocoder.nearestTo(userLatLng.getLat(), userLatLng.getLng(), settings.nearCityLimitInMetres);
			String homeCountry = nearestToHome != null ? nearestToHome.cc : null;
			result = new ArrayList<>(settings.noSuggestions);
			for (Suggestion suggestion : suggestions) {
				suggestion.nearestCity = reverseGeocoder.nearestTo(suggestion.latlng.getLat(), suggestion.latlng.getLng(), settings.nearCityLimitInMetres);
				if (suggestion.nearestCity != null && suggestion.nearestCity.cc.equals(homeCountry)) {
					result.add(suggestion);
					if (result.size() == settings.noSuggestions) {
						break;
					}
				}
			}
		} else {
			// Only the first noSuggestions are reverse geocoded.
			result = suggestions.subList(0, settings.noSuggestions);
			for (Suggestion suggestion : result) {
				suggestion.nearestCity = reverseGeocoder.nearestTo(suggestion.latlng.getLat(), suggestion.latlng.getLng(), settings.nearCityLimitInMetres);
			}
		}
		long stopReverseGeocoding = System.nanoTime();

		System.out.println(String.format("%.1f ms:\tCombining %dx%dx%d", (stopW3WAlgorithm - start) / 1.0e6, word0Alternatives.size(), word1Alternatives.size(), word2Alternatives.size()));
		System.out.println(String.format("%.1f ms:\tW3W Algorithm", (stopW3WPosition - stopW3WAlgorithm) / 1.0e6));
		System.out.println(String.format("%.1f ms:\tGeoMath", (stopGeoMath - stopW3WPosition) / 1.0e6));
		System.out.println(String.format("%.1f ms:\tSorting %d W3Ws", (stopSort - stopGeoMath) / 1.0e6, suggestions.size()));
		System.out.println(String.format("%.1f ms:\tReverse Geocoding %d W3Ws", (stopReverseGeocoding - stopSort) / 1.0e6, result.size()));

		System.out.println();
		System.out.println(String.format("Total Time: %.1f ms", (stopReverseGeocoding - startWhole) / 1.0e6));
		return result;
	}

	@Override
	public List<? extends IDYMSuggestion> suggestionsFor(String[] input) {
		List<IDYMSuggestion> result = new ArrayList<>();
		for (Suggestion in : suggestionsFor_(input)) {
			result.add(new SuggestionAndScore(in, score(in)));
		}
		return result;
	}

	/**
	 * Exposes a Suggestion read-only through IDYMSuggestion. getWords returns the suggestion's own
	 * array.
	 */
	private static class SuggestionAndScore implements IDYMSuggestion {
		final Suggestion suggestion;
		final double score;

		private SuggestionAndScore(Suggestion suggestion, double score) {
			this.suggestion = suggestion;
			this.score = score;
		}

		@Override
		public int getEditDistance() {
			return suggestion.editDistance;
		}

		@Override
		public String[] getWords() {
			return suggestion.words;
		}

		@Override
		public LatLng getLatlng() {
			return suggestion.latlng;
		}

		@Override
		public boolean isOrderChanged() {
			return suggestion.orderChanged;
		}

		@Override
		public double getDUser() {
			return suggestion.dUser;
		}

		@Override
		public City getNearestCity() {
			return suggestion.nearestCity;
		}

		@Override
		public double getScore() {
			return score;
		}
	}
}
