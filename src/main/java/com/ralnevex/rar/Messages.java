/*
 * Maps integer message ids to enum constants by position and turns an id plus its string and int
 * parameters into display text. The position of each constant in values() is its id, so inserting,
 * removing or reordering constants changes which text every later id produces. INSTANCE is the
 * shared object returned by getInstance, though getMsgStr gives the same result on any constant,
 * since it reads only its arguments and static state. Most texts come from an R.string template
 * passed through StrF.st and filled by String.format; a few are a fixed prefix plus a parameter.
 */
package com.ralnevex.rar;

public enum Messages {
  UIERROR_SYSERRMSG,
  UIERROR_GENERALERRMSG,
  UIERROR_INCERRCOUNT,
  UIERROR_CHECKSUM,
  UIERROR_CHECKSUMENC,
  UIERROR_CHECKSUMPACKED,
  UIERROR_BADPSW,
  UIERROR_MEMORY,
  UIERROR_FILEOPEN,
  UIERROR_FILECREATE,
  UIERROR_FILECLOSE,
  UIERROR_FILESEEK,
  UIERROR_FILEREAD,
  UIERROR_FILEWRITE,
  UIERROR_FILEDELETE,
  UIERROR_RECYCLEFAILED,
  UIERROR_FILERENAME,
  UIERROR_FILEATTR,
  UIERROR_FILECOPY,
  UIERROR_FILECOPYHINT,
  UIERROR_DIRCREATE,
  UIERROR_SLINKCREATE,
  UIERROR_HLINKCREATE,
  UIERROR_NOLINKTARGET,
  UIERROR_NEEDADMIN,
  UIERROR_ARCBROKEN,
  UIERROR_HEADERBROKEN,
  UIERROR_MHEADERBROKEN,
  UIERROR_FHEADERBROKEN,
  UIERROR_SUBHEADERBROKEN,
  UIERROR_SUBHEADERUNKNOWN,
  UIERROR_SUBHEADERDATABROKEN,
  UIERROR_RRDAMAGED,
  UIERROR_UNKNOWNMETHOD,
  UIERROR_UNKNOWNENCMETHOD,
  UIERROR_RENAMING,
  UIERROR_NEWERRAR,
  UIERROR_NOTSFX,
  UIERROR_OLDTOSFX,
  UIERROR_WRONGSFXVER,
  UIERROR_ALREADYENC,
  UIERROR_DICTOUTMEM,
  UIERROR_USESMALLERDICT,
  UIERROR_MODIFYUNKNOWN,
  UIERROR_MODIFYOLD,
  UIERROR_MODIFYLOCKED,
  UIERROR_MODIFYVOLUME,
  UIERROR_NOTVOLUME,
  UIERROR_NOTFIRSTVOLUME,
  UIERROR_RECVOLLIMIT,
  UIERROR_RECVOLDIFFSETS,
  UIERROR_RECVOLALLEXIST,
  UIERROR_RECVOLFOUND,
  UIERROR_RECONSTRUCTING,
  UIERROR_RECVOLCANNOTFIX,
  UIERROR_OPFAILED,
  UIERROR_UNEXPEOF,
  UIERROR_BADARCHIVE,
  UIERROR_CMTBROKEN,
  UIERROR_INVALIDNAME,
  UIERROR_NEWRARFORMAT,
  UIERROR_NOTSUPPORTED,
  UIERROR_ENCRNOTSUPPORTED,
  UIERROR_RARZIPONLY,
  UIERROR_REPAIROLDFORMAT,
  UIERROR_NOFILESREPAIRED,
  UIERROR_NOFILESTOADD,
  UIERROR_NOFILESTODELETE,
  UIERROR_NOFILESTOEXTRACT,
  UIERROR_MISSINGVOL,
  UIERROR_NEEDPREVVOL,
  UIERROR_UNKNOWNEXTRA,
  UIERROR_CORRUPTEXTRA,
  UIERROR_NTFSREQUIRED,
  UIERROR_ZIPVOLSFX,
  UIERROR_FILERO,
  UIERROR_TOOLARGESFX,
  UIERROR_NOZIPSFX,
  UIERROR_EMAIL,
  UIERROR_ACLGET,
  UIERROR_ACLBROKEN,
  UIERROR_ACLUNKNOWN,
  UIERROR_ACLSET,
  UIERROR_STREAMBROKEN,
  UIERROR_STREAMUNKNOWN,
  UIERROR_INCOMPATSWITCH,
  UIERROR_PATHTOOLONG,
  UIERROR_DIRSCAN,
  UIERROR_UOWNERGET,
  UIERROR_UOWNERBROKEN,
  UIERROR_UOWNERGETOWNERID,
  UIERROR_UOWNERGETGROUPID,
  UIERROR_UOWNERSET,
  UIERROR_ULINKREAD,
  UIERROR_ULINKEXIST,
  /**
   * The *_FIRST constants sit between the groups and have no case in getMsgStr, so their ids reach
   * default and give null.
   */
  UIMSG_FIRST,
  UIMSG_STRING,
  UIMSG_BUILD,
  UIMSG_RRSEARCH,
  UIMSG_ANALYZEFILEDATA,
  UIMSG_RRFOUND,
  UIMSG_RRNOTFOUND,
  UIMSG_RRDAMAGED,
  UIMSG_BLOCKSRECOVERED,
  UIMSG_COPYINGDATA,
  UIMSG_AREADAMAGED,
  UIMSG_SECTORDAMAGED,
  UIMSG_SECTORRECOVERED,
  UIMSG_SECTORNOTRECOVERED,
  UIMSG_FOUND,
  UIMSG_CORRECTINGNAME,
  UIMSG_BADARCHIVE,
  UIMSG_CREATING,
  UIMSG_RENAMING,
  UIMSG_RECVOLCALCCHECKSUM,
  UIMSG_RECVOLFOUND,
  UIMSG_RECVOLMISSING,
  UIMSG_MISSINGVOL,
  UIMSG_RECONSTRUCTING,
  UIMSG_CHECKSUM,
  UIMSG_FAT32SIZE,
  UIWAIT_FIRST,
  UIWAIT_DISKFULLNEXT,
  UIWAIT_FCREATEERROR,
  UIWAIT_BADPSW,
  UIEVENT_FIRST,
  UIEVENT_SEARCHDUPFILESSTART,
  UIEVENT_SEARCHDUPFILESEND,
  UIEVENT_CLEARATTRSTART,
  UIEVENT_CLEARATTRFILE,
  UIEVENT_DELADDEDSTART,
  UIEVENT_DELADDEDFILE,
  UIEVENT_FILESFOUND,
  UIEVENT_ERASEDISK,
  UIEVENT_FILESUMSTART,
  UIEVENT_FILESUMPROGRESS,
  UIEVENT_FILESUMEND,
  UIEVENT_PROTECTSTART,
  UIEVENT_PROTECTEND,
  UIEVENT_TESTADDEDSTART,
  UIEVENT_TESTADDEDEND,
  UIEVENT_RRTESTINGSTART,
  UIEVENT_RRTESTINGEND,
  UIEVENT_NEWARCHIVE,
  UIEVENT_NEWREVFILE,
  /**
   * INSTANCE must stay last: placed earlier, it would take an id slot and shift every constant
   * after it by one.
   */
  INSTANCE;

  // Returns the message for a native message index, or null if out of range.
  Messages getItem(int index)
  {
    // Only the upper bound is checked; an id equal to or past the number of constants gives null
    // here.
    if (index>=msgArray.length)
      return null;
    return msgArray[index];
  }

  /**
   * Filled when the class initializes, after every constant exists, so it holds them all in
   * declaration order; getItem indexes this array instead of calling values(), which builds a new
   * array on each call.
   */
  static private Messages[] msgArray=values();

  /**
   * Read at call time by UIERROR_SYSERRMSG and by both sector recovery messages, so changing it
   * changes all three texts.
   */
  static public String SYS_ERR_PREFIX="\u2022 ";

  public static Messages getInstance() { return (INSTANCE); }

  // Builds a user-visible text for a native message id and its parameters.
  public String getMsgStr(int msgid,String[] strings,int[] ints)
  {
    // Each case reads only the slots its template needs, and the slot differs by id:
    // UIERROR_FILEOPEN takes its name from strings[1], while UIERROR_FILECLOSE takes it from
    // strings[0]. The caller must pass arrays long enough for the slots read, or an
    // ArrayIndexOutOfBoundsException is thrown.
    switch(getItem(msgid))
    {
      case UIERROR_SYSERRMSG:
        // The system text is passed through untouched after the prefix, with no resource template.
        return SYS_ERR_PREFIX+strings[0];
      case UIERROR_GENERALERRMSG:
        // General errors get a fixed "! " prefix instead of SYS_ERR_PREFIX, which keeps them apart
        // from system errors in the output.
        return "! "+strings[0];
      case UIERROR_INCERRCOUNT:
        return null; // No action.
      case UIERROR_CHECKSUM:
        return String.format(StrF.st(R.string.error_checksum),strings[1]);
      case UIERROR_CHECKSUMENC:
        return String.format(StrF.st(R.string.error_checksum_enc),strings[1]);
      case UIERROR_CHECKSUMPACKED:
        return String.format(StrF.st(R.string.error_checksum_packed),strings[0]);
      case UIERROR_BADPSW:
        return String.format(StrF.st(R.string.error_bad_psw),strings[0]);
      case UIERROR_MEMORY:
        return StrF.st(R.string.error_out_of_memory);
      case UIERROR_FILEOPEN:
        return String.format(StrF.st(R.string.error_file_open),strings[1]);
      case UIERROR_FILECREATE:
        return String.format(StrF.st(R.string.error_file_create),strings[1]);
      case UIERROR_FILECLOSE:
        return String.format(StrF.st(R.string.error_file_close),strings[0]);
      case UIERROR_FILESEEK:
        return String.format(StrF.st(R.string.error_file_seek),strings[0]);
      case UIERROR_FILEREAD:
        return String.format(StrF.st(R.string.error_file_read),strings[1]);
      case UIERROR_FILEWRITE:
        return String.format(StrF.st(R.string.error_file_write),strings[1]);
      case UIERROR_FILEDELETE:
        return String.format(StrF.st(R.string.error_file_delete),strings[1]);
      case UIERROR_FILERENAME:
        // Two names are read, strings[1] then strings[2], and fill the template's first and second
        // placeholders in that order.
        return String.format(StrF.st(R.string.error_file_rename),strings[1],strings[2]);
      case UIERROR_FILEATTR:
        return null; // No action.
      case UIERROR_FILECOPY:
        return String.format(StrF.st(R.string.error_file_copy),strings[1],strings[2]);
      case UIERROR_FILECOPYHINT:
        return StrF.st(R.string.error_file_copy_hint);
      case UIERROR_DIRCREATE:
        return String.format(StrF.st(R.string.error_folder_create),strings[1]);
      case UIERROR_SLINKCREATE:
        return String.format(StrF.st(R.string.error_symlink_create),strings[1]);
      case UIERROR_HLINKCREATE:
        return String.format(StrF.st(R.string.error_hardlink_create),strings[0]);
      case UIERROR_ARCBROKEN:
        return String.format(StrF.st(R.string.error_arc_broken),strings[0]);
      case UIERROR_HEADERBROKEN:
        return StrF.st(R.string.error_header_broken);
      case UIERROR_MHEADERBROKEN:
        return StrF.st(R.string.error_main_header_broken);
      case UIERROR_FHEADERBROKEN:
        return StrF.st(R.string.error_file_header_broken);
      case UIERROR_SUBHEADERBROKEN:
        return StrF.st(R.string.error_subheader_broken);
      case UIERROR_SUBHEADERUNKNOWN:
        return StrF.st(R.string.error_subheader_unknown);
      case UIERROR_SUBHEADERDATABROKEN:
        return String.format(StrF.st(R.string.error_subheader_data_broken),strings[1]);
      case UIERROR_RRDAMAGED:
        return StrF.st(R.string.error_rr_broken);
      case UIERROR_UNKNOWNMETHOD:
        return String.format(StrF.st(R.string.error_unknown_method),strings[1]);
      case UIERROR_UNKNOWNENCMETHOD:
        return String.format(StrF.st(R.string.error_unknown_enc_method),strings[1]);
      case UIERROR_RENAMING:
        // Shares the msg_renaming template with UIMSG_RENAMING but reads strings[1] and
        // strings[2], where UIMSG_RENAMING reads strings[0] and strings[1].
        return String.format(StrF.st(R.string.msg_renaming),strings[1],strings[2]);
      case UIERROR_NEWERRAR:
        return StrF.st(R.string.error_newer_rar);
      case UIERROR_ALREADYENC:
        return StrF.st(R.string.error_already_enc);
      case UIERROR_DICTOUTMEM:
        // The two ints fill the template in order; no scaling or conversion is done here.
        return String.format(StrF.st(R.string.error_dict_memory),ints[0],ints[1]);
      case UIERROR_USESMALLERDICT:
        return StrF.st(R.string.error_use_smaller_dict);
      case UIERROR_MODIFYUNKNOWN:
        return String.format(StrF.st(R.string.error_modify_unknown),strings[1]);
      case UIERROR_MODIFYOLD:
        return String.format(StrF.st(R.string.error_modify_old),strings[0]);
      case UIERROR_MODIFYLOCKED:
        return String.format(StrF.st(R.string.error_modify_locked),strings[0]);
      case UIERROR_MODIFYVOLUME:
        return String.format(StrF.st(R.string.error_modify_volume),strings[0]);
      case UIERROR_NOTVOLUME:
        return String.format(StrF.st(R.string.error_not_volume),strings[0]);
      case UIERROR_NOTFIRSTVOLUME:
        return String.format(StrF.st(R.string.error_not_first_volume),strings[0]);
      case UIERROR_RECVOLLIMIT:
        return String.format(StrF.st(R.string.error_recvol_limit),ints[0]);
      case UIERROR_RECVOLDIFFSETS:
        return String.format(StrF.st(R.string.error_recvol_diffsets),strings[0],strings[1]);
      case UIERROR_RECVOLALLEXIST:
        return StrF.st(R.string.error_nothing_to_reconstruct);
      case UIERROR_RECVOLFOUND:
        // Uses the same template and slot as UIMSG_RECVOLFOUND, so both ids produce identical text
        // for the same count.
        return String.format(StrF.st(R.string.msg_recvol_found),ints[0]);
      case UIERROR_RECONSTRUCTING:
        return StrF.st(R.string.msg_reconstructing);
      case UIERROR_RECVOLCANNOTFIX:
        return StrF.st(R.string.error_reconst_impossible);
      case UIERROR_OPFAILED:
        return StrF.st(R.string.error_operation_failed);
      case UIERROR_UNEXPEOF:
        return StrF.st(R.string.error_unexp_eof);
      case UIERROR_BADARCHIVE:
        return String.format(StrF.st(R.string.error_bad_archive),strings[0]);
      case UIERROR_CMTBROKEN:
        return StrF.st(R.string.error_cmt_broken);
      case UIERROR_INVALIDNAME:
        return String.format(StrF.st(R.string.error_invalid_name),strings[1]);
      case UIERROR_NEWRARFORMAT:
        return StrF.st(R.string.error_new_rar_format);
      case UIERROR_NOTSUPPORTED:
        return String.format(StrF.st(R.string.error_not_supported),strings[1]);
      case UIERROR_ENCRNOTSUPPORTED:
        return String.format(StrF.st(R.string.error_encryption_not_supported),strings[1]);
      case UIERROR_RARZIPONLY:
        return StrF.st(R.string.error_rar_zip_only);
      case UIERROR_REPAIROLDFORMAT:
        return StrF.st(R.string.error_repair_old_format);
      case UIERROR_NOFILESREPAIRED:
        return StrF.st(R.string.error_no_files_repaired);
      case UIERROR_NOFILESTOADD:
        return StrF.st(R.string.error_no_files_to_add);
      case UIERROR_NOFILESTODELETE:
        return StrF.st(R.string.error_no_files_to_delete);
      case UIERROR_NOFILESTOEXTRACT:
        return StrF.st(R.string.error_no_files_to_extract);
      case UIERROR_MISSINGVOL:
        return String.format(StrF.st(R.string.error_missing_vol),strings[0]);
      case UIERROR_NEEDPREVVOL:
        return String.format(StrF.st(R.string.error_need_prev_vol),strings[1]);
      case UIERROR_UNKNOWNEXTRA:
        return String.format(StrF.st(R.string.error_unknown_extra),strings[1]);
      case UIERROR_CORRUPTEXTRA:
        return String.format(StrF.st(R.string.error_corrupt_extra),strings[1],strings[2]);
      case UIERROR_PATHTOOLONG:
        // The three strings are joined into one argument, so slots "/sdcard/", "dir/" and
        // "file.txt" reach the template as "/sdcard/dir/file.txt".
        return String.format(StrF.st(R.string.error_path_too_long),strings[0]+strings[1]+strings[2]);
      case UIERROR_DIRSCAN:
        return String.format(StrF.st(R.string.error_dir_scan),strings[0]);

      case UIMSG_STRING:
        // Caller text is returned as is, with no template or prefix.
        return strings[0];

      case UIMSG_BUILD:
        return String.format(StrF.st(R.string.msg_building),strings[0]);

      case UIMSG_RRSEARCH:
        return StrF.st(R.string.msg_rr_search);

      case UIMSG_ANALYZEFILEDATA:
        return StrF.st(R.string.msg_analyze_file_data);

      case UIMSG_RRFOUND:
        return StrF.st(R.string.msg_rr_found);

      case UIMSG_RRNOTFOUND:
        return StrF.st(R.string.msg_rr_not_found);

      case UIMSG_RRDAMAGED:
        return StrF.st(R.string.error_rr_broken);

      case UIMSG_BLOCKSRECOVERED:
        return String.format(StrF.st(R.string.msg_blocks_recovered),ints[0],ints[1]);

      case UIMSG_COPYINGDATA:
        return StrF.st(R.string.msg_copying_data);

      case UIMSG_AREADAMAGED:
        // Three ints fill the template's three placeholders in order; UIMSG_SECTORDAMAGED below
        // does the same with its own template.
        return String.format(StrF.st(R.string.msg_area_damaged),ints[0],ints[1],ints[2]);

      case UIMSG_SECTORDAMAGED:
        return String.format(StrF.st(R.string.msg_sector_damaged),ints[0],ints[1],ints[2]);

      case UIMSG_SECTORRECOVERED:
        // The sector recovered and not recovered texts get the same prefix as system errors,
        // although no parameter is inserted.
        return SYS_ERR_PREFIX+StrF.st(R.string.msg_sector_recovered);

      case UIMSG_SECTORNOTRECOVERED:
        return SYS_ERR_PREFIX+StrF.st(R.string.msg_sector_not_recovered);

      case UIMSG_FOUND:
        return String.format(StrF.st(R.string.msg_found),strings[0]);

      case UIMSG_CORRECTINGNAME:
        return StrF.st(R.string.msg_correcting_name);

      case UIMSG_BADARCHIVE:
        // Produces the same text as UIERROR_BADARCHIVE for the same strings[0].
        return String.format(StrF.st(R.string.error_bad_archive),strings[0]);

      case UIMSG_CREATING:
        return String.format(StrF.st(R.string.msg_creating),strings[0]);

      case UIMSG_RENAMING:
        return String.format(StrF.st(R.string.msg_renaming),strings[0],strings[1]);

      case UIMSG_RECVOLCALCCHECKSUM:
        return StrF.st(R.string.msg_recvol_calc_checksum);

      case UIMSG_RECVOLFOUND:
        return String.format(StrF.st(R.string.msg_recvol_found),ints[0]);

      case UIMSG_RECVOLMISSING:
        return String.format(StrF.st(R.string.msg_recvol_missing),ints[0]);

      case UIMSG_MISSINGVOL:
        return String.format(StrF.st(R.string.msg_cannot_find_volume),strings[0]);

      case UIMSG_RECONSTRUCTING:
        return StrF.st(R.string.msg_reconstructing);

      case UIMSG_CHECKSUM:
        // Reuses the error checksum template but takes the name from strings[0], unlike
        // UIERROR_CHECKSUM, which reads strings[1].
        return String.format(StrF.st(R.string.error_checksum),strings[0]);

      case UIWAIT_DISKFULLNEXT:
        return StrF.st(R.string.msg_media_full_next);

      case UIWAIT_FCREATEERROR:
        // Same template as UIERROR_FILECREATE, but the name comes from strings[0] instead of
        // strings[1].
        return String.format(StrF.st(R.string.error_file_create),strings[0]);

      case UIWAIT_BADPSW:
        return String.format(StrF.st(R.string.error_bad_psw),strings[0]);

      case UIEVENT_SEARCHDUPFILESSTART:
        return StrF.st(R.string.msg_search_duplicate_files);

      case UIEVENT_SEARCHDUPFILESEND:
        // End events return an empty string rather than null, so they yield a non-null result with
        // no text, unlike ids without a case.
        return "";

      case UIEVENT_DELADDEDSTART:
        return StrF.st(R.string.deleting);

      case UIEVENT_DELADDEDFILE:
        // The file name alone is returned, with no template around it.
        return strings[0];

      case UIEVENT_FILESFOUND:
        return String.format(StrF.st(R.string.msg_files_found),ints[0]);

      case UIEVENT_FILESUMSTART:
        return "";

      case UIEVENT_FILESUMPROGRESS:
        // The single int fills the checksum progress template.
        return String.format(StrF.st(R.string.msg_calc_checksum),ints[0]);

      case UIEVENT_FILESUMEND:
        return "";

      case UIEVENT_PROTECTSTART:
        return StrF.st(R.string.rr_adding);

      case UIEVENT_PROTECTEND:
        return "";

      case UIEVENT_TESTADDEDSTART:
        return "";

      case UIEVENT_TESTADDEDEND:
        return "";

      case UIEVENT_RRTESTINGSTART:
        return StrF.st(R.string.rr_testing);

      case UIEVENT_RRTESTINGEND:
        return "";

      default:
        // Reached by the *_FIRST markers, by INSTANCE and by every constant without a case above,
        // such as UIERROR_RECYCLEFAILED, UIERROR_NTFSREQUIRED and UIEVENT_CLEARATTRSTART.
        return null;
    }
  }
}
