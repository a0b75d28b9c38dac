/*
 * Keeps player reports in one YAML file and holds them in memory as an immutable map. submit and
 * update build a new map and write it, and swap it in only after the write succeeds, so a failed
 * write leaves memory unchanged. Closed or inactive reports, and histories of 100 entries, are
 * copied to per-report archive files before being dropped. If the file fails validation at load,
 * the store turns read-only, answers changes with UNAVAILABLE, and reloadIfRepaired retries the
 * load.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ReportStore{
/**
 * Thirty and sixty days in milliseconds.
 */
static final long RETENTION=30L*24*60*60*1000,STALE=60L*24*60*60*1000;
private final Path file;
private final Logger log;

private final AtomicFilesInterface files;
enum Result{SAVED,INVALID,LIMITED,FULL,COOLDOWN,PERSONAL_LIMIT,MISSING,UNAVAILABLE}
private Map<UUID,Report>reports=Map.of();
private boolean readOnly;
ReportStore(Path file,Logger log, AtomicFilesInterface files){this.file=file;this.files=files;this.log=log;load();}
/**
 * Open reports sort first, because false orders before true; within each group the newest created
 * report comes first.
 */
List<Report>list(long now){return reports.values().stream().sorted(Comparator.comparing((Report r)->!r.open(now)).thenComparing(Report::created,Comparator.reverseOrder())).toList();}
Report get(UUID id){return reports.get(id);}
/**
 * A valid string is non-null and non-blank, has at most len code points, and contains no ISO
 * control character, section sign, line separator or paragraph separator.
 */
static boolean valid(String s,int len){return s!=null&&!s.isBlank()&&s.codePointCount(0,s.length())<=len&&s.codePoints().noneMatch(c->Character.isISOControl(c)||c=='\u00A7'||c==0x2028||c==0x2029);}
record Entry(long at,UUID actor,String kind,String text){}
record Report(UUID id,UUID reporter,String reporterName,UUID target,String targetName,String reason,long created,boolean closed,List<Entry>history){Report{history=List.copyOf(history);}
long lastActivity(){return history.stream().mapToLong(Entry::at).max().orElse(created);}
/**
 * A report stays open until it is closed or 30 days pass with no history entry. A report with
 * empty history measures those 30 days from its creation time.
 */
boolean open(long now){return !closed&&now-lastActivity()<RETENTION;}}
/**
 * Takes the latest of the reporter's report creation times and evidence entry times, and returns
 * the time left of a 60-second cooldown, or 0 if there is none. For example, latest activity
 * 45,000 ms ago gives 15,000.
 */
long reporterWait(UUID reporter,long now){long latest=Long.MIN_VALUE;for(Report report:reports.values())if(report.reporter().equals(reporter)){latest=Math.max(latest,report.created());for(Entry entry:report.history())if(entry.kind().equals("evidence"))latest=Math.max(latest,entry.at());}return latest==Long.MIN_VALUE?0:Math.max(0,60000L-(now-latest));}
/**
 * The cooldown is checked before anything else changes. An open report against the same target
 * gets the new reason appended as evidence instead of starting a report. Closed reports are pruned
 * when they are past STALE or the map holds 1,000, and each is archived first; a failed archive
 * aborts the whole call. After pruning, the call refuses if 1,000 reports remain or the reporter
 * already has 10 open.
 */
Result submit(UUID reporter,String reporterName,UUID target,String targetName,String reason,long now){if(reporter==null||target==null||reporter.equals(target)||!valid(reporterName,64)||!valid(targetName,64)||!valid(reason,500))return Result.INVALID;if(readOnly)return Result.UNAVAILABLE;if(reporterWait(reporter,now)>0)return Result.COOLDOWN;for(Report report:reports.values())if(report.reporter().equals(reporter)&&report.target().equals(target)&&report.open(now))return update(report.id(),reporter,"evidence",reason,now);Map<UUID,Report>next=new LinkedHashMap<>(reports);for(Report old:reports.values())if(!old.open(now)&&(now-old.lastActivity()>STALE||next.size()>=1_000))if(!archive(old))return Result.UNAVAILABLE;else next.remove(old.id());if(next.size()>=1_000)return Result.FULL;if(next.values().stream().filter(report->report.reporter().equals(reporter)&&report.open(now)).count()>=10)return Result.PERSONAL_LIMIT;UUID id=UUID.randomUUID();next.put(id,new Report(id,reporter,reporterName,target,targetName,reason.strip(),now,false,List.of()));return persist(next);}
/**
 * At 100 history entries the report is archived and its history cleared before the new entry is
 * added. resolve closes the report, reopen opens it, and every other kind keeps the previous
 * closed state.
 */
Result update(UUID id,UUID actor,String kind,String text,long now){if(readOnly)return Result.UNAVAILABLE;Report old=get(id);if(old==null)return Result.MISSING;if(actor==null||!Set.of("evidence","outcome","note","resolve","reopen","mute-request","unmute-request").contains(kind)||!valid(text,500))return Result.INVALID;List<Entry>values=new ArrayList<>(old.history());if(values.size()>=100){if(!archive(old))return Result.UNAVAILABLE;values.clear();}values.add(new Entry(now,actor,kind,text.strip()));Map<UUID,Report>next=new LinkedHashMap<>(reports);next.put(id,new Report(old.id(),old.reporter(),old.reporterName(),old.target(),old.targetName(),old.reason(),old.created(),kind.equals("resolve")||!kind.equals("reopen")&&old.closed(),values));return persist(next);}
private static void write(YamlConfiguration yaml,Report report){String base="reports."+report.id();yaml.set(base+".reporter",report.reporter().toString());yaml.set(base+".reporter-name",report.reporterName());yaml.set(base+".target",report.target().toString());yaml.set(base+".target-name",report.targetName());yaml.set(base+".reason",report.reason());yaml.set(base+".created",report.created());yaml.set(base+".closed",report.closed());yaml.set(base+".history",report.history().stream().map(entry->Map.of("at",entry.at(),"actor",entry.actor().toString(),"kind",entry.kind(),"text",entry.text())).toList());}
/**
 * The archive goes in a folder per report id beside the main file. Its name is lastActivity plus a
 * name-based UUID of the content bytes, so identical content maps to the same file name.
 */
private boolean archive(Report report){YamlConfiguration yaml=new YamlConfiguration();yaml.set("schema",1);write(yaml,report);try{Path directory=file.resolveSibling("report-archive").resolve(report.id().toString());Files.createDirectories(directory);byte[]bytes=yaml.saveToString().getBytes(StandardCharsets.UTF_8);files.write(directory.resolve(report.lastActivity()+"-"+UUID.nameUUIDFromBytes(bytes)+".yml"),bytes);return true;}catch(Exception failure){log.warning("Could not archive chat report "+report.id()+": "+failure.getMessage());return false;}}
/**
 * The whole map is rewritten each time, and reports is replaced only after the write succeeds.
 */
private Result persist(Map<UUID,Report>next){if(readOnly)return Result.UNAVAILABLE;try{YamlConfiguration yaml=new YamlConfiguration();yaml.set("schema",1);yaml.createSection("reports");for(Report report:next.values())write(yaml,report);files.write(file,yaml);reports=Map.copyOf(next);return Result.SAVED;}catch(Exception failure){log.warning("Could not save chat reports: "+failure.getMessage());return Result.UNAVAILABLE;}}
/**
 * A reload is tried only while read-only and only when the file is a regular file.
 */
boolean unavailable(){return readOnly;}void reloadIfRepaired(){if(readOnly&&Files.isRegularFile(file))load();}
/**
 * Any bad field, more than 1,000 reports, more than 100 history entries, or a missing or malformed
 * actor throws. The catch sets readOnly and leaves the file in place. A missing file leaves an
 * empty, writable store, and a successful load clears readOnly.
 */
private void load(){if(!Files.exists(file))return;try{YamlConfiguration yaml=new YamlConfiguration();yaml.load(file.toFile());ConfigurationSection root=yaml.getConfigurationSection("reports");if(yaml.getInt("schema")!=1||root==null||root.getKeys(false).size()>1_000)throw new IllegalArgumentException("Invalid report data");Map<UUID,Report>loaded=new LinkedHashMap<>();for(String key:root.getKeys(false)){ConfigurationSection section=root.getConfigurationSection(key);if(section==null||(!section.isLong("created")&&!section.isInt("created"))||!section.isBoolean("closed"))throw new IllegalArgumentException("Invalid report");UUID id=UUID.fromString(key),reporter=UUID.fromString(section.getString("reporter","")),target=UUID.fromString(section.getString("target",""));String reporterName=section.getString("reporter-name"),targetName=section.getString("target-name"),reason=section.getString("reason");if(!valid(reporterName,64)||!valid(targetName,64)||!valid(reason,500)||section.getLong("created")<0||!(section.get("history") instanceof List<?> raw)||raw.size()>100)throw new IllegalArgumentException("Invalid report metadata");List<Entry>history=new ArrayList<>();for(Object object:raw){if(!(object instanceof Map<?,?>map)||!(map.get("at") instanceof Number)||!(map.get("text") instanceof String text)||!valid(text,500)||!(map.get("kind") instanceof String kind)||!Set.of("evidence","outcome","note","resolve","reopen","mute-request","unmute-request").contains(kind))throw new IllegalArgumentException("Invalid report history");history.add(new Entry(((Number)map.get("at")).longValue(),UUID.fromString(Objects.toString(map.get("actor"))),kind,text));}loaded.put(id,new Report(id,reporter,reporterName,target,targetName,reason,section.getLong("created"),section.getBoolean("closed"),history));}reports=Map.copyOf(loaded);readOnly=false;}catch(Exception failure){readOnly=true;log.warning("Chat report data retained; reports are read-only: "+failure.getMessage());}}
}
