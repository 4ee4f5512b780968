UPDATE inv_mast SET title = 'Hall A main entrance' WHERE key_id = 'T1';
