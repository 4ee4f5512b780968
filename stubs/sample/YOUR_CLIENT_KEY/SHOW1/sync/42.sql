UPDATE inv_mast SET title = 'not applied: at or below the stored sync number' WHERE key_id = 'T1';
