/*
 * Keeps enabled countries from the repository in an in-memory cache keyed by upper-cased code,
 * loaded once at construction and refreshed on a cron schedule. Lookups upper-case the input code,
 * so they are case-insensitive, and the full list comes back sorted by name.
 */
package io.taltenor.customer.external.country;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CountryService {

  private final BaseRepository<Country, String> repository;

  /**
   * Unbounded and without expiry; entries change only through cacheAll.
   */
  private final Cache<String, Country> countries;

  @Autowired
  public CountryService(BaseRepository<Country, String> repository) {
    this.repository = repository;
    countries = Caffeine.newBuilder().build();
    this.cacheAll();
  }

  public Optional<Country> getByCode(String code) {
    // Null or unknown codes give an empty Optional instead of throwing.
    return Optional.ofNullable(code).flatMap(s -> Optional.ofNullable(countries.getIfPresent(s.toUpperCase())));
  }

  public List<Country> getAll() {
    // Sorts on every call rather than keeping a sorted copy.
    return countries.asMap().values().stream().sorted(Comparator.comparing(Country::getName)).collect(Collectors.toList());
  }

  private void cacheAll() {
    log.debug("Caching all regions");
    // toMap throws on duplicate codes after upper-casing, such as "de" and "DE", which aborts the
    // refresh before the cache is touched.
    Map<String, Country> loaded = repository.getAll().stream().filter(Country::isEnabled)
        .collect(Collectors.toMap(country -> country.getCode().toUpperCase(), Function.identity()));
    countries.putAll(loaded);
    // Codes no longer loaded go only once the new entries are in, so lookups never find the cache empty.
    countries.asMap().keySet().retainAll(loaded.keySet());

    log.info("Found countries: {}", String.join(", ", countries.asMap().keySet()));
  }

  @Scheduled(cron = "${cache.invalidate.countries.cron:1 0 * * * *}")
  public void updateCountryCache() {
    log.debug("Invalidating cache of countries");
    // Lookups keep the old entries until the reload replaces them; a failed reload keeps them all.
    this.cacheAll();
  }

}
